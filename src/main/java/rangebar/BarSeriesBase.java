/*
 * Places each child element of a bar series inside the plot slot from getPlotSlot. The plot
 * direction decides which slot side the element's LayoutOffset spans and which side the h_2 plot
 * info spans. The viewport pan is added to every rectangle before arrange is called.
 */
package rangebar;

import axis.Direction;
import com.fenrato.widget.chart.engine.axes.c_2;
import com.fenrato.widget.chart.engine.axes.continuous.g_2;
import com.fenrato.widget.chart.engine.axes.continuous.h_2;
import com.fenrato.widget.chart.engine.elementTree.i_2;
import datapoints.ChartElement;
import datapoints.DataPoint;
import geometry.Rectangle;
import model.LayoutOffset;
import series.SeriesBase;

public class BarSeriesBase extends SeriesBase
{

	@Override
	protected Rectangle arrangeOverride(Rectangle arg0)
	{
		Direction direction = getTypedValue(c_2.PLOT_DIRECTION_PROPERTY_KEY, Direction.VERTICAL);
		double panX = chartArea().getViewport().getPanOffsetX();
		double panY = chartArea().getViewport().getPanOffsetY();
		if(direction == Direction.HORIZONTAL)
		{
			// Horizontal case: the offset runs up from the slot bottom, so start 0.25 and length
			// 0.5 on a slot with bottom 400 and height 200 give height 100 and y 250, covering 250
			// to 350.
			Rectangle slot = getPlotSlot(arg0);
			for(ChartElement dp : getElements())
			{
				LayoutOffset layoutOffset = dp.offset;
				if(layoutOffset != null)
				{
					g_2 axis = dp.plotInfo;
					if(axis == null)
					{
						continue;
					}
					// Elements without an offset or plot info are skipped, and plot info must be
					// an h_2 or this cast throws.
					h_2 category = (h_2)axis;
					double layoutHeight = layoutOffset.length * slot.getHeight();
					double y = slot.getBottom() - (layoutOffset.start * slot.getHeight() + layoutHeight);
					
					// With f 0.2 and e 0.6 on a 500-wide slot, the bar starts 100 past the slot X
					// and is 200 wide.
					double reserveRTL =  (category.e - category.f) * slot.getWidth();
					double x = slot.getX() + category.f * slot.getWidth();
					
					dp.arrange(new Rectangle(x + panX, y + panY, reserveRTL, layoutHeight),shouldSnapToPixels());
					
				}
				
			}
			
		}
		else
		{
			Rectangle slot =  getPlotSlot(arg0);
			for(ChartElement dp : getElements())
			{
				if(dp.offset == null)
				{
					continue;
				}
				g_2 axis = dp.plotInfo;
				if(axis == null)
				{
					continue;
				}
				h_2 category = (h_2)axis;
						
				double x = slot.getX() + dp.offset.start * slot.getWidth();
				double width  = dp.offset.length * slot.getWidth();
					
				double  height= (category.e - category.f) * slot.getHeight();
				// Vertical case: the offset spans the width, and e counts up from the slot bottom,
				// so e 0.6 and f 0.2 on a 200-high slot give y 80 below the slot top and height
				// 80.
				double   y = slot.getY() + (1 - category.e) * slot.getHeight();
					
				dp.arrange(new Rectangle(x + panX, y + panY, width, height),shouldSnapToPixels());
				

			}		
		}
		return arg0;
	}
	
	@Override
	public i_2 canAddChild(com.fenrato.widget.chart.engine.elementTree.c_2 el)
	{
		// DataPoint children are accepted outright; for anything else SeriesBase decides.
		if (el instanceof DataPoint)
		{
			return i_2.ACCEPT;
		}
		return super.canAddChild(el);
	}
	
	protected boolean shouldSnapToPixels()
	{
		throw null;
	}

}
