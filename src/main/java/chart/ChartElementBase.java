/*
 * Lets chart elements rebuild their state lazily during layout. arrangeOverride first runs the
 * inherited arrange, then calls updateState if isUpdated reports stale state. If the element is
 * then current, it arranges through arrangeAfterUpdate and discards the first result.
 */
package chart;

import com.fenrato.widget.chart.engine.axes.c_2;
import com.fenrato.widget.chart.engine.elementTree.a_2;
import com.fenrato.widget.chart.engine.propertyStore.f_2;

import geometry.Rectangle;

import plot.AnnotationValueHolder;

public abstract class ChartElementBase extends a_2 {

    public ChartElementBase() {
        this.trackPropertyChanged = true;
    }

    /**
     * Writes the result into the holder's field a. It clears a and returns false when the axis or
     * factor is null or the axis reports not updated. Otherwise it returns whether createPlotInfo
     * produced a non-null value.
     */
    protected static boolean createPlotInfoIfUpdated(c_2 currentAxis, Object isDensityFactor, f_2<AnnotationValueHolder> newPlotInfo) {
        if ((currentAxis == null) || (isDensityFactor == null) || !currentAxis.isUpdated()) {
            newPlotInfo.a = null;
            return false;
        }
        newPlotInfo.a = currentAxis.createPlotInfo(isDensityFactor);
        return newPlotInfo.a != null;
    }

    @Override
    protected Rectangle arrangeOverride(Rectangle finalRect) {
        Rectangle arranged = super.arrangeOverride(finalRect);
        updateIfStale();
        if (isUpdated()) {
            return arrangeAfterUpdate(finalRect);
        }
        return arranged;
    }

    protected void updateIfStale() {
        if (!isUpdated()) {
            updateState();
        }
    }

    protected abstract Rectangle arrangeAfterUpdate(Rectangle rectangle);

    public abstract boolean isUpdated();

    public abstract void resetState();

    protected abstract void updateState();
}
