/*
 * Configures a bar series that uses ClusterLayout for tick labels and RangeBarLayout for
 * arranging, places bars between ticks and snaps them to pixels.
 */
package rangebar;

import axis.TickPlacement;
import combine.CombineMode;
import combine.Layout;
import combine.TickLabelLayout;
import chart.layout.ClusterLayout;

public class RangeBarSeries extends BarSeriesBase
{
	 public RangeBarSeries()
	 {
		 
	 }

	@Override
	public TickLabelLayout createTickLabelLayout()
	{
		return new ClusterLayout();
	}

	@Override
	public Layout createArranger()
	{
		return new RangeBarLayout();
	}

	@Override
	public TickPlacement getTickPlacement()
	{
		return TickPlacement.BETWEEN_TICKS;
	}
	
	@Override
	public void setCombineMode(CombineMode value)
	{
		// STACK and STACK_100 are rejected with an exception; every other mode is passed on to the
		// base series.
		if (value == CombineMode.STACK || value == CombineMode.STACK_100)
	    {
	        throw new IllegalArgumentException("The range bar series support only CLUSTER combine mode.");
	    }

	    super.setCombineMode(value);
	} 
	
	@Override
	protected boolean shouldSnapToPixels()
	{
		return true;
	}
}
