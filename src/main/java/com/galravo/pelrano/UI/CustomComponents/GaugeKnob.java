/*
 * Draws a circular gauge with a gray background arc over the measurement's whole range and a
 * gradient foreground arc that runs from the minimum up to the current value. The user can drag
 * that value while the view is enabled. initializeScale builds the scale and adds both arcs to it.
 * updateValues copies the range of the set MeasurementType onto the scale and arcs and puts its
 * unit label in the subtitle. setValue stores the value, writes it as the title and reruns
 * updateValues, and a drag on the foreground arc goes through setValue before it reaches the
 * IChangeListener.
 */
package com.galravo.pelrano.UI.CustomComponents;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.pelephone.car_obd.R;
import com.fenrato.widget.indicators.CapStyle;
import com.fenrato.widget.indicators.ArcIndicator;
import com.fenrato.widget.scales.RadialScale;
import com.galravo.pelrano.Model.MeasurementType;

public class GaugeKnob extends AbstractCustomTelerikRadRadialGauge {

    /**
     * Both arcs use the same location and bar width, so the foreground arc lies exactly over the
     * background arc.
     */
    private static final float SIZE_FRACTION = 0.98f;
    private static final float BAR_WIDTH = 0.08f;
    /**
     * Tick spacing used when no measurement type is set.
     */
    private static final int SCALE_TICKS_GAP = 20;

    private MeasurementType mMeasurementType = null;
    /**
     * Last value passed to setValue. While it is null the foreground arc is drawn empty at the
     * range minimum.
     */
    private Float value = null;
    private RadialScale scale = null;

    private ArcIndicator foreGroundindicator = null;
    private ArcIndicator backGroundindicator = null;

    private IChangeListener mListener = null;

    public interface IChangeListener {
        void onValueChange(float val);
    }

    public GaugeKnob(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public GaugeKnob(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GaugeKnob(Context context) {
        super(context);
    }

    private void _initTitles(Context context) {
        getTitle().setTextColor(context.getResources().getColor(R.color.black));
        getSubtitle().setTextColor(context.getResources().getColor(R.color.black));
    }

    private ArcIndicator composeBackGroundIndicator(final Context context) {
        ArcIndicator backGroundindicator = new ArcIndicator(context);
        backGroundindicator.setLocation(SIZE_FRACTION);
        backGroundindicator.setBarWidth(BAR_WIDTH);
        backGroundindicator.setCap(CapStyle.EDGE);
        backGroundindicator.setFillColor(context.getResources().getColor(R.color.gray));
        return backGroundindicator;
    }

    private ArcIndicator composeForeGroundIndicator(final Context context, final boolean enableTouch) {
        CustomBarIndicator foreGroundindicator = new CustomBarIndicator(context);
        foreGroundindicator.enableTouchControl(enableTouch);
        foreGroundindicator.setLocation(SIZE_FRACTION);
        foreGroundindicator.setBarWidth(BAR_WIDTH);

        // In the layout editor preview no knob drawable is set on the arc.
        if (!isInEditMode()) {
            foreGroundindicator.setKnobDrawable(getResources().getDrawable(R.drawable.knob_drawable));
        }

        foreGroundindicator.setCap(CapStyle.EDGE);

        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The gradient uses the scale composed just before this call and is centered at half the
        // measured width and height at that moment, so initializeScale must create the scale
        // first.
        Shader shader = prepareIndicatorGradient(this.scale, getMeasuredWidth() / 2, getMeasuredHeight() / 2, context.getResources().getIntArray(R.array.speedometer_colors_array), null);
        fillPaint.setShader(shader);

        foreGroundindicator.setOnTouchValueChangedListener(new CustomBarIndicator.OnTouchValueChangeListener() {
            @Override
            public void valueChanged(CustomBarIndicator indicator) {
                // While the view is disabled, a drag neither changes the value nor reaches the
                // listener.
                if (isEnabled()) {
                    // The foreground arc's maximum is where the drag ended, so it becomes the new
                    // value, and setValue reapplies it through updateValues.
                    setValue(indicator.getMaximum());

                    if (mListener != null) {
                        mListener.onValueChange(indicator.getMaximum());
                    }
                }
            }
        });

        foreGroundindicator.setFillPaint(fillPaint);

        return foreGroundindicator;
    }

    private RadialScale composeScale(final Context context) {
        RadialScale scale = new RadialScale(context);
        scale.setRadius(0.95f);
        scale.setMajorTicksStrokeColor(context.getResources().getColor(R.color.gray));
        scale.setMajorTicksFillColor(context.getResources().getColor(R.color.gray));
        scale.setLabelsColor(scale.getMajorTicksStrokeColor());
        scale.setMinorTicksCount(0);
        scale.setLineVisible(false);
        scale.setTicksVisible(true);
        scale.setLabelsVisible(true);
        return scale;
    }

    /**
     * Every path returns 20, so ticks are 20 units apart whatever the type.
     */
    private int getScaleTicksGap(MeasurementType measurementType) {
        if (measurementType == null) {
            return SCALE_TICKS_GAP;
        }

        switch (measurementType) {
            case SPEED:
                return 20;
        }
        return 20;
    }


    @Override
    protected void initializeScale() {

        // Removing the previous scale lets initializeScale run more than once without stacking
        // scales on the gauge.
        if (this.scale != null) {
            removeScale(this.scale);
        }

        this.scale = composeScale(getContext());
        addScale(this.scale);

        this.backGroundindicator = composeBackGroundIndicator(getContext());
        this.scale.addIndicator(this.backGroundindicator);

        // The foreground arc starts with touch control matching the current enabled state, and
        // setEnabled keeps the two in step afterwards.
        this.foreGroundindicator = composeForeGroundIndicator(getContext(), isEnabled());
        this.scale.addIndicator(this.foreGroundindicator);

        _initTitles(getContext());
    }


    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        ((CustomBarIndicator) foreGroundindicator).enableTouchControl(enabled);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Text sizes follow the smaller side of the view. For a 400 by 300 px view the side is
        // 300, giving a 75 px title and 15 px subtitle and labels.
        if (changed) {
            float elementSize = Math.min(bottom - top, right - left);
            getTitle().setTextSize(TypedValue.COMPLEX_UNIT_PX, elementSize * .25f);
            getSubtitle().setTextSize(TypedValue.COMPLEX_UNIT_PX, elementSize * .05f);
            scale.getLabelsPaint().setTextSize(elementSize * .05f);
        }
    }


    @Override
    protected void updateValues() {
        if (this.scale != null && this.mMeasurementType != null) {
            this.scale.setMinimum(this.mMeasurementType.minValue);
            this.scale.setMaximum(this.mMeasurementType.maxValue);
            // One major tick per gap plus one for the start. A range of 0 to 240 with gap 20 gives
            // 240 / 20 + 1 = 13 ticks, each with its own label.
            this.scale.setMajorTicksCount(Math.abs((int) (this.mMeasurementType.maxValue - this.mMeasurementType.minValue)) / getScaleTicksGap(this.mMeasurementType) + 1);
            this.scale.setLabelsCount(this.scale.getMajorTicksCount());

            getSubtitle().setText(mMeasurementType.defaultUnitType.getLabel());

            if (this.backGroundindicator != null) {
                this.backGroundindicator.setMinimum(this.mMeasurementType.minValue);
                this.backGroundindicator.setMaximum(this.mMeasurementType.maxValue);
            }

            if (this.foreGroundindicator != null) {
                this.foreGroundindicator.setMinimum(this.mMeasurementType.minValue);
                // The foreground arc is drawn from the minimum to the current value, so its
                // maximum is the value itself.
                this.foreGroundindicator.setMaximum(this.value == null ? this.mMeasurementType.minValue : this.value);
            }

        }
    }

    public void setMeasurement(MeasurementType mMeasurementType) {
        // The scale range is not touched here. It changes the next time updateValues runs, for
        // instance from setValue.
        this.mMeasurementType = mMeasurementType;
    }

    public void setOnChangeListener(IChangeListener listener) {
        this.mListener = listener;
    }


    public void setValue(float newVal) {
        this.value = newVal;
        // The title shows the value rounded to whole units, e.g. 87.6 as 88, in the default
        // locale.
        this.getTitle().setText(String.format("%.0f", newVal));
        this.updateValues();
    }

}
