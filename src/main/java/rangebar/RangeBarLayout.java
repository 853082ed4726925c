/*
 * Positions range bars in one layout pass. It builds a ClusterArranger from the first series and,
 * depending on the plot direction, walks each cluster group's items in order. For each non-empty
 * point it trims the ends to matching ticks and snaps shared low or high values to pixels kept in
 * one map shared by all groups. It then closes the gap to the previous point in the same group.
 */
package rangebar;

import area.ChartArea;
import axis.Direction;
import combine.ClusterGroup;
import combine.ClusterItem;
import combine.Layout;
import combine.LayoutContext;
import datapoints.DataPoint;
import geometry.Rectangle;

import java.util.HashMap;
import java.util.Iterator;

public class RangeBarLayout extends Layout
{
	private void arrangeHorizontal(LayoutContext context, ClusterArranger arranger)
	{
		HashMap<Double, Double> clusterPointToPixel = new HashMap<Double, Double>();
		
		for (ClusterGroup group : context.getGroups())
		{
			Iterator localIterator1 = group.getItems().iterator();
			// an empty point ends the chain of stacked points
			double previousLayoutSlot = -1.0;
			do
			{
				if(!localIterator1.hasNext())
				{
					break;
				}
				// Only the first point of each cluster item is placed.
				DataPoint dp = (DataPoint)((ClusterItem)localIterator1.next()).getPoints().get(0);
				
			
					if(dp.isEmpty)
					{
						previousLayoutSlot = -1.0;
						continue;
					}
					
					arranger.arrangeToTicks(dp);
		             
		            arranger.arrangeHorizontalCluster(dp, clusterPointToPixel);
		            
		            // Stacking runs last so it works on the trimmed and snapped slot; the next
		            // point in the group stacks against this point's top Y.
		            stackBelow(dp, previousLayoutSlot);
		            
		            previousLayoutSlot = dp.getLayoutSlot().getY();
			 
	        }
				while(true);
			}
	}

	private void arrangeVertical(LayoutContext context, ClusterArranger arranger)
	{
		HashMap<Double, Double> clusterPointToPixel = new HashMap<Double, Double>();
		for (ClusterGroup group : context.getGroups())
		{
			Iterator localIterator1 = group.getItems().iterator();
			// an empty point ends the chain of stacked points
			double previousLayoutSlot = -1.0;
			do
			{
				if(!localIterator1.hasNext())
				{
					break;
				}
				DataPoint dp = (DataPoint)((ClusterItem)localIterator1.next()).getPoints().get(0);
				
			
					if(dp.isEmpty)
					{
						previousLayoutSlot = -1.0;
						continue;
					}
					
					arranger.arrangeToTicks(dp);
		             
		            arranger.arrangeVerticalCluster(dp, clusterPointToPixel);
		            
		            // The vertical path stacks against the previous point's right edge instead.
		            stackRight(dp, previousLayoutSlot);
		            
		            previousLayoutSlot = dp.getLayoutSlot().getRight();
			 
	        }
				while(true);
			
		}
		
	}

	/**
	 * -1.0 marks that there is no previous point, so a real coordinate of -1.0 also skips
	 * stacking. Otherwise the height grows until the bottom reaches the previous top: previous y
	 * 200 with slot y 150 and height 40 gives diff 10 and height 50.
	 */
	private void stackBelow(DataPoint dataPoint, double previousLayoutSlot)
	{
    
       if (previousLayoutSlot != -1.0)
       {
    	   Rectangle layoutSlot =dataPoint.getLayoutSlot();
           double diff = previousLayoutSlot - layoutSlot.getBottom();
           
           double height = layoutSlot.getHeight() + diff;    
           dataPoint.arrange(new  Rectangle(layoutSlot.getX(), layoutSlot.getY(), layoutSlot.getWidth(), height));
       }
    }
    
   
    /**
     * Moves the left edge to the previous point's right edge and keeps the right edge: previous
     * right 120 with x 115 and width 30 gives x 120 and width 25.
     */
    private void stackRight(DataPoint dataPoint, double previousLayoutSlot)
    {    
        if (previousLayoutSlot != -1.0)
        {
        	Rectangle layoutSlot = dataPoint.getLayoutSlot();
        	double x = layoutSlot.getX();
            double w = layoutSlot.getWidth();
            double diff = previousLayoutSlot - x;
            dataPoint.arrange(new Rectangle(x + diff, layoutSlot.getY(), w - diff, layoutSlot.getHeight()));
        }
    }

	@Override
	public void layout(ChartArea chartArea, LayoutContext context)
	{
		// Only the first series in the context is used, and it must be a RangeBarSeries for the
		// cast to succeed.
		RangeBarSeries rangeSeries = (RangeBarSeries)context.getSeries().get(0);
		if (rangeSeries == null)
		{
		      return;
		}
		ClusterArranger arranger = new ClusterArranger(rangeSeries);
		 // Any direction other than VERTICAL takes the horizontal path.
		 if (arranger.direction == Direction.VERTICAL)
		 {
		        arrangeVertical(context, arranger);
		 }
		 else
		 {
		        arrangeHorizontal(context, arranger);
		 }
	}
}
