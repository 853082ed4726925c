/*
 * Places a straight line across the plot at the annotation's value: vertical for an axis of type
 * f_2.FIRST, otherwise horizontal, positioned by the zoomed bounds plus the pan offset.
 */
package chart2;

import com.fenrato.widget.chart.engine.axes.f_2;

import viewport.ArrangementInfo;

import geometry.Bounds;
import geometry.Point2;
import geometry.Rectangle;

public class GridLineAnnotation extends ValueAnnotation {
    Bounds lastRange;

    @Override
    protected Rectangle arrangeAfterUpdate(Rectangle arrangedBounds) {

        ArrangementInfo info = chartArea.getArrangementInfo();
        // Throws when a raw value is set but updateState has not yet turned it into a holder for
        // this axis.
        if(getAxis() != null && rawValue != null && currentValue == null){
            throw new RuntimeException("the current axis and value for the grid annotation is incompatible");
        }

        // the value position is taken from the zoomed bounds, the line ends from the original ones
        Rectangle zoomedBounds = new Rectangle(arrangedBounds.getX(), arrangedBounds.getY(), arrangedBounds.getWidth() * info.getZoomWidth(), arrangedBounds.getHeight() * info.getZoomHeight());

        Point2 start;
        Point2 end;

        if(getAxis().getType() == f_2.FIRST) {
            // The x position comes from the zoomed width plus the pan offset, while the line spans
            // the full unzoomed height.
            start = new Point2(info.getPanOffsetX() + this.currentValue.calculateX(zoomedBounds), arrangedBounds.getY());
            end = new Point2(start.getX(), arrangedBounds.getBottom());
        } else {
            start = new Point2(arrangedBounds.getX(), info.getPanOffsetY() + this.currentValue.calculateY(zoomedBounds));
            end = new Point2(arrangedBounds.getRight(), start.getY());
        }

        // Rounded bounds of the most recently arranged line.
        this.lastRange = Bounds.round(new Bounds(start, end));

        return new Rectangle(start, end);
    }
}
