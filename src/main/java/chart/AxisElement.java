/*
 * Stores the axis through the inherited setValue/getTypedValue under AXIS_PROPERTY, and tracks
 * whether state built from it is current.
 */
package chart;

import com.fenrato.widget.chart.engine.axes.c_2;
import com.fenrato.widget.chart.engine.propertyStore.d_2;

public abstract class AxisElement extends ChartElementBase {
    private static final int AXIS_PROPERTY = d_2.d(AxisElement.class, "axis", 32);
    protected boolean updated;

    public c_2 getAxis() {
        return getTypedValue(AXIS_PROPERTY, null);
    }

    public void setAxis(c_2 value) {
        setValue(AXIS_PROPERTY, value);
        // A new axis makes isUpdated false, so the next arrange pass runs updateState.
        this.updated = false;
    }

    @Override
    public boolean isUpdated() {
        return this.updated;
    }
}
