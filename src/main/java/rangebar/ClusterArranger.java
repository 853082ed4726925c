/*
 * Adjusts the already arranged layout slots of range-bar data points. It trims a bar's ends to the
 * centre of the axis tick that its low or high value sits on, and it snaps bars that share a low
 * or high value to one common pixel edge. The constructor captures the plot direction, the origin
 * and a zoom-scaled copy of the plot area's layout slot. Callers pass one pixel map through
 * arrangeHorizontalCluster or arrangeVerticalCluster for a whole pass, so the first point seen
 * with a given value fixes the edge for all later ones.
 */
package rangebar;

import area.ChartArea;
import area.ChartAreaImpl;
import axis.Direction;
import com.fenrato.widget.chart.engine.axes.c_2;
import com.fenrato.widget.chart.engine.axes.d_2;
import datapoints.DataPoint;
import geometry.GeometryUtils;
import geometry.Rectangle;
import java.util.Map;

public class ClusterArranger {

    /**
     * Stays null, like the public fields, when the series has no chart area, because the
     * constructor then returns at once.
     */
    private BarSeriesBase series;

    /**
     * Pixel line derived from PLOT_ORIGIN_PROPERTY_KEY: a y coordinate for vertical plots and an x
     * coordinate otherwise.
     */
    public double position;
    public Direction direction;
    public Rectangle slot;
    public double origin;

    public ClusterArranger(final BarSeriesBase series) {
        ChartArea chartArea = (ChartAreaImpl)series.chartArea();
        if (chartArea == null) {
            return;
        }
        this.series = series;
        this.direction = series.getTypedValue(c_2.PLOT_DIRECTION_PROPERTY_KEY,
                Direction.VERTICAL);
        this.origin = series.getTypedValue(c_2.PLOT_ORIGIN_PROPERTY_KEY,
                0.0);
        this.slot = chartArea.getPlotArea().getLayoutSlot();
        // Scales width and height by the viewport zoom and rounds to the nearest pixel by adding
        // 0.5 before truncating, so width 201 at zoom 1.5 gives 301.5 + 0.5, which is 302.
        Rectangle resizeSlot = new Rectangle(this.slot.getX(), this.slot.getY(), (int) ((this.slot.getWidth()*series.chartArea().getViewport().getZoomWidth())+.5), (int) ((this.slot.getHeight()*series.chartArea().getViewport().getZoomHeight())+.5));
    	this.slot = resizeSlot;
        if (this.direction == Direction.VERTICAL) {
            // Origin 0 or 1 pins the position to the bottom or top edge. Any other origin is
            // measured up from the bottom, and 0.5 is added before truncating only when the second
            // axis has an even major tick count.
            if (this.origin == 0.0) {
                this.position = resizeSlot.getBottom();
            } else if (this.origin == 1.0) {
                this.position = resizeSlot.getY();
            } else {
                // With bottom 400, height 300, origin 0.25 and four major ticks, 75 + 0.5
                // truncates to 75, so the position is 325.
                this.position = this.slot.getBottom() - (int)(this.origin * this.slot.getHeight() + (this.series.getSecondAxis().majorTickCount() % 2 == 0 ? 0.5 : 0));
            }
        } else {
            // Measured from the left edge instead, and here 0.5 is added when the first axis has
            // an odd major tick count.
            if (this.origin == 0.0) {
                this.position = resizeSlot.getX();
            } else if (this.origin == 1.0) {
                this.position = resizeSlot.getRight();
            } else {
                this.position = this.slot.getX() + (int)(this.origin * this.slot.getWidth() + (this.series.getFirstAxis().majorTickCount() % 2 != 0 ? 0.5 : 0));
            }
        }
    }

    /**
     * The tick centre is the tick's X plus half its width, truncated. This keeps the left edge and
     * sets the width so the right edge lands one pixel left of the centre, clamped at zero: slot x
     * 10, width 50 and centre 43 give diff 17 and width 32.
     */
    private void trimLeftAtTick(DataPoint dp, Rectangle tickRect)
    {
        double xCoordTickCenter = tickRect.getX() + (int)(tickRect.getWidth() / 2);
        Rectangle tempLayout = dp.getLayoutSlot();
        double diff = tempLayout.getRight() - xCoordTickCenter;
        double diffWidth = tempLayout.getWidth() - diff - 1;
        diffWidth = diffWidth < 0 ? 0 : diffWidth;
        dp.arrange(new Rectangle(tempLayout.getX(), tempLayout.getY(), diffWidth, tempLayout.getHeight()));
    }
    
    /**
     * Moves the top edge to the tick centre and keeps the bottom fixed: y 100 and height 80
     * against centre 90 give diff 10, y 90 and height 90.
     */
    private void trimTopAtTick(DataPoint dp, Rectangle tickRect)
    {

        if (dp.isEmpty) {
            return;
        }

        double yCoordTickCenter = tickRect.getY() + (int)(tickRect.getHeight() / 2);
        Rectangle tempLayout = dp.getLayoutSlot();

        double diff = tempLayout.getY() - yCoordTickCenter;
        double y = tempLayout.getY() - diff;

        double diffHeight = tempLayout.getHeight() + diff;
        diffHeight = diffHeight < 0 ? 0 : diffHeight;

        dp.arrange(new Rectangle(tempLayout.getX(), y, tempLayout.getWidth(), diffHeight));
    }
    /**
     * Keeps the right edge and moves the left edge to one pixel past the tick centre, clamping the
     * width at zero: x 30 and width 40 against centre 43 give x 44 and width 26.
     */
    private void trimRightAtTick(DataPoint dp, Rectangle tickRect)
    {
    	
        double xCoordTickCenter = tickRect.getX() + (int)(tickRect.getWidth() / 2);
        Rectangle tempLayout = dp.getLayoutSlot();
        double diff = tempLayout.getX() - xCoordTickCenter;
        double x = (tempLayout.getX() + 1) - diff;
        double diffHeight = tempLayout.getWidth() - 1 + diff;
        diffHeight = diffHeight < 0 ? 0 : diffHeight;
        dp.arrange(new Rectangle(x, tempLayout.getY(), diffHeight, tempLayout.getHeight()));
    }
    /**
     * Keeps the top edge and cuts the height so the bottom lands on the tick centre, clamped at
     * zero: y 100 and height 80 against centre 150 give diff 30 and height 50.
     */
    private void trimBottomAtTick(DataPoint dp, Rectangle tickRect)
    {
        if (dp.isEmpty) {
            return;
        }

        double yCoordTickCenter = tickRect.getY() + (int)(tickRect.getHeight() / 2);
        Rectangle tempLayout = dp.getLayoutSlot();

        double diff = tempLayout.getBottom() - yCoordTickCenter;

        double diffHeight = (tempLayout.getHeight() - diff);
        
        diffHeight = diffHeight < 0 ? 0 : diffHeight;
        dp.arrange(new Rectangle(tempLayout.getX(), tempLayout.getY(), tempLayout.getWidth(), diffHeight));
    }

    /**
     * The first point seen with a given low or high value records its left or right edge under
     * that value. Every later point with exactly the same Double value is resized to those
     * recorded pixels, so its width becomes recorded high minus recorded low.
     */
    void arrangeHorizontalCluster(DataPoint dp, java.util.Map<Double, Double> clusterPointToPixel)
    {
        Rectangle layoutSlot = dp.getLayoutSlot();
        if (!clusterPointToPixel.containsKey(dp.getRange().low))
        {
            clusterPointToPixel.put(dp.getRange().low, layoutSlot.getX());
        }

        if (!clusterPointToPixel.containsKey(dp.getRange().high))
        {
            clusterPointToPixel.put(dp.getRange().high, layoutSlot.getRight());
        }

        double x1Diff = clusterPointToPixel.get(dp.getRange().low) -
                        layoutSlot.getX();
        double offsetX1 = layoutSlot.getX() + x1Diff;
        double x2Diff = clusterPointToPixel.get(dp.getRange().high) - 
                          layoutSlot.getRight();
        // Suppose low 5 was recorded at 100 and this slot has x 101 and right 180 with high 8
        // newly recorded at 180. Then x1Diff is -1, x becomes 100 and the width is 79 + 1 + 0 =
        // 80.
        double offsetX2 = layoutSlot.getWidth() - x1Diff + x2Diff;
        dp.arrange(new Rectangle(offsetX1, layoutSlot.getY(), offsetX2, layoutSlot.getHeight()));
    
    }
    
    
    /**
     * Same scheme on the vertical axis: low values map to bottom edges and high values to top
     * edges.
     */
    void arrangeVerticalCluster(DataPoint dp, java.util.Map<Double, Double> clusterPointToPixel)
    {
        Rectangle layoutSlot = dp.getLayoutSlot();
        if (!clusterPointToPixel.containsKey(dp.getRange().low))
        {
            clusterPointToPixel.put(dp.getRange().low, layoutSlot.getBottom());
        }

        if (!clusterPointToPixel.containsKey(dp.getRange().high))
        {
            clusterPointToPixel.put(dp.getRange().high, layoutSlot.getY());
        }

        double y1Diff = clusterPointToPixel.get(dp.getRange().low) -
                        layoutSlot.getBottom();
        double offsetY1 = layoutSlot.getHeight() + y1Diff;
        double y2Diff = clusterPointToPixel.get(dp.getRange().high) -
                          layoutSlot.getY();
        double offsetY2 = layoutSlot.getY() + y2Diff;
        // offsetY1 - y2Diff reduces to recorded low minus recorded high, which is the height
        // between the two shared edges.
        dp.arrange(new Rectangle(layoutSlot.getX(), offsetY2, layoutSlot.getWidth(), offsetY1 - y2Diff));
    
    }
    
    /**
     * Trims the high end first and the low end second. Each trim runs only when its tick index
     * lies inside the axis tick list and the range value nearly equals that tick's l(), and each
     * trim rereads the point's layout slot.
     */
    public void arrangeToTicks(DataPoint dp)
    {
        
        // Tick slots are shifted by the viewport pan so they match the panned coordinates that
        // BarSeriesBase gives the points.
        double horizontalOffset = this.series.chartArea().getViewport().getPanOffsetX();
        double verticalOffset = this.series.chartArea().getViewport().getPanOffsetY();    
            
                //Check high value bound
                if (dp.getRange().getHighTickIndex() >= 0 && dp.getRange().getHighTickIndex() < dp.getRange().getAxis().ticks().size())
                {
                    d_2 tick = (d_2)dp.getRange().getAxis().ticks().get(dp.getRange().getHighTickIndex());
                    if (GeometryUtils.nearlyEquals(dp.getRange().high, tick.l()))
                    {
                    	Rectangle tickLayout = tick.getLayoutSlot();
                        Rectangle tickLayoutPan = new Rectangle(tickLayout.getX() + horizontalOffset, tickLayout.getY() + verticalOffset, tickLayout.getWidth(), tickLayout.getHeight());
                        // At the high tick, vertical plots trim the top, and horizontal plots cut
                        // the right edge with trimLeftAtTick.
                        if (this.direction == Direction.VERTICAL)
                        {
                            trimTopAtTick(dp, tickLayoutPan);
                        }
                        else
                        {
                            trimLeftAtTick(dp, tickLayoutPan);
                        }
                    }
                }
                //Check low value bound
                if (dp.getRange().lowTickIndex >= 0 && dp.getRange().lowTickIndex < dp.getRange().getAxis().ticks().size())
                {
                   d_2 tick = (d_2)dp.getRange().getAxis().ticks().get(dp.getRange().lowTickIndex);
                    if (GeometryUtils.nearlyEquals(dp.getRange().low, tick.l()))
                    {
                        Rectangle tickLayout = tick.getLayoutSlot();
                        Rectangle tickLayoutPan = new Rectangle(tickLayout.getX() + horizontalOffset, tickLayout.getY() + verticalOffset, tickLayout.getWidth(), tickLayout.getHeight());
                        // At the low tick, vertical plots trim the bottom, and horizontal plots
                        // move the left edge with trimRightAtTick.
                        if (this.direction == Direction.VERTICAL)
                        {
                            trimBottomAtTick(dp, tickLayoutPan);
                        }
                        else
                        {
                            trimRightAtTick(dp, tickLayoutPan);
                        }
                    }
                }
            
        }
    
    
}
