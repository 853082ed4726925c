/*
 * Base for chart annotations tied to a single axis value. Setting the value property stores the
 * raw object and marks the element stale; updateState converts it through the axis into an
 * AnnotationValueHolder once the axis is updated and its data is ready, and throws if the value
 * does not fit.
 */
package chart2;

import events.PropertyChangedArgs;

import chart.AxisElement;
import chart.ChartElementBase;

import com.fenrato.widget.chart.engine.axes.c_2;
import com.fenrato.widget.chart.engine.propertyStore.d_2;
import com.fenrato.widget.chart.engine.propertyStore.f_2;

import values.AnnotationValueHolder;

public abstract class ValueAnnotation extends AxisElement {
    public static final int VALUE_PROPERTY = d_2.d(ValueAnnotation.class, "Value", 32);
    AnnotationValueHolder currentValue;
    Object rawValue;

    @Override
    protected void updateState() {
        c_2 axisModel = getAxis();
        if (axisModel != null && this.rawValue != null && axisModel.isUpdated() && axisModel.isDataReady()) {
            f_2<AnnotationValueHolder> slotHolder = new f_2<>();
            // The current holder goes in through the slot, and whatever the call leaves there
            // becomes the new currentValue.
            slotHolder.a = this.currentValue;
            this.updated = ChartElementBase.createPlotInfoIfUpdated(axisModel, this.rawValue, slotHolder);
            if (!this.updated) {
                throw new IllegalArgumentException(String.format("The value: '%s' provided for the annotation is incompatible with the selected axis.", this.rawValue));
            }
            this.currentValue = slotHolder.a;
        }
    }

    @Override
    protected void onPropertyChanged(PropertyChangedArgs e) {
        if (e.getKey() == VALUE_PROPERTY) {
            this.rawValue = e.getValue();
            this.updated = false;
        }
        super.onPropertyChanged(e);
    }

    @Override
    public void resetState() {
        // Only marks the element stale; rawValue and currentValue are kept for the next update.
        this.updated = false;
    }
}
