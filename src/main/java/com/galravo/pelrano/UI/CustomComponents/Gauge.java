/*
 * Draws a radial gauge for one measurement. initializeScale builds a scale from the measurement's
 * minimum and maximum and, for analog configurations, splits it into bar segments, each a
 * background arc with a colored foreground arc over it. updateValues rebuilds the scale when the
 * measurement range changes, then trims each foreground arc to the current value, writes the value
 * and unit into the title and subtitle, and refits their text sizes. onMeasure computes
 * titleTextRect and subtitleTextRect, which that text fitting reads, and label visibility and
 * format depend on the configured measurement type.
 */
package com.galravo.pelrano.UI.CustomComponents;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.pelephone.car_obd.R;
import com.fenrato.widget.indicators.ArcIndicator;
import com.fenrato.widget.scales.RadialScale;
import com.fenrato.widget.scales.LabelPlacement;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.GaugeConfiguration;
import com.galravo.pelrano.Model.Measurement;
import com.galravo.pelrano.Model.MeasurementType;
import com.galravo.pelrano.Model.UnitType;

import font.FontManager;

public class Gauge extends AbstractCustomTelerikRadRadialGauge {

    /*Telerik gauges settings*/
    private static final float SCALE_START_ANGLE = -200;
    private static final float SCALE_SWEEP_ANGLE = 220;
    private static final float SCALE_SWEEP_ANGLE_DIGITAL = 360;
    private static final float SCALE_LINE_STROKE_WIDTH = 5;

    private static final int LABELS_COUNT = 2;
    private static final float LABELS_OFFSET = 0.3f;

    /**
     * Nominal angle of one bar segment; the analog sweep of 220 degrees gives round(220 / 36) =
     * round(6.11) = 6 segments.
     */
    protected static final float BAR_INDICATOR_PART_ANGLE = 36f;
    /**
     * Angular gap between neighbouring segments, taken half from each segment's start and half
     * from its end.
     */
    protected static final float BAR_INDICATOR_PART_DELIM_ANGLE = 2f;
    private static final float BAR_WIDTH = 0.15f;

    private static final float TITLE_WIDTH_FRACTION = 0.57f;
    private static final float TITLE_HEIGHT_FRACTION = 0.22f;

    private static final float SUBTITLE_HEIGHT_FRACTION = 0.1f;
    private static final float SUBTITLE_OFFSET_FRACTION = -0.05f;

    private static final float TITLE_OFFSET_FRACTION = -0.15f;
    private static final float TITLE_OFFSET_FRACTION_DIGITAL = -0.08f;
    private static final float TITLE_FULL_SCALE_OFFSET_FRACTION = 0f;

    /**
     * Assigned by initializeScale and null until then; updateValues dereferences it directly, so
     * initializeScale must have run before any value update.
     */
    private RadialScale scale = null;
    private Rect titleTextRect = new Rect();
    private Rect subtitleTextRect = new Rect();
    /**
     * Parallel to foreGroundIndicators: index i of both arrays covers the same segment, and both
     * are filled only for analog gauges, so for digital ones they stay null and
     * updateForeGroundIndicators does nothing.
     */
    protected ArcIndicator backGroundIndicators[] = null;
    protected ArcIndicator foreGroundIndicators[] = null;

    public Gauge(Context context) {
        super(context);
    }

    public Gauge(Context context, GaugeConfiguration configuration) {
        super(context, configuration);
    }

    /**
     * In the layout editor a mock speed measurement is loaded so the preview has something to
     * draw.
     */
    public Gauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode())
            LoadMockData();
    }

    public Gauge(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void LoadMockData() {
        Measurement measurement = new Measurement();
        measurement.setValue(45.5f);
        measurement.setType(MeasurementType.SPEED);

        GaugeConfiguration config = new GaugeConfiguration();
        config.setAnalog(true);
        config.setMeasurementType(MeasurementType.SPEED);

        setConfig(config);
        setMeasurement(measurement);
    }

    /**
     * Converts the segment index into a value range on the scale. For a 0 to 120 scale with a 220
     * degree sweep and 6 parts: partValueRange = 20 and the indent = 120 * (2 / 220) / 2 ≈ 0.545,
     * so part 1 spans 20.545 to 39.455, leaving a 2 degree gap at each boundary.
     */
    private ArcIndicator composePartialIndicator(RadialScale scale, int gradientColors[], int partIndex, int partNumber) {
        float scaleRange = Math.abs(scale.getMaximum() - scale.getMinimum());
        float partValueRange = scaleRange / partNumber;
        float delimiterIndentValue = scaleRange * (BAR_INDICATOR_PART_DELIM_ANGLE / scale.getSweepAngle()) / 2;

        float partMinimum = scale.getMinimum() + partIndex * partValueRange + delimiterIndentValue;
        float partMaximum = scale.getMinimum() + partIndex * partValueRange + partValueRange - delimiterIndentValue;

        return composeProgressBarIndicator(gradientColors, partMinimum, partMaximum);
    }

    /**
     * Chooses the foreground color by measurement type. For DATA and DATA_ROAMING a value at or
     * below 10% of the scale maximum gives the negative color, otherwise neutral: with maximum 5,
     * a value of 0.4 is at most 0.5 and turns negative. A null value counts as 0, and the color is
     * fixed when the segments are built, changing only when initializeScale runs again.
     */
    private ArcIndicator composeProgressBar(RadialScale scale, MeasurementType type, int partIndex, int partsCount) {
        int colorPositive = getResources().getColor(R.color.gauge_positive);
        int colorNegative = getResources().getColor(R.color.gauge_negative);
        int colorNeutral = getResources().getColor(R.color.gauge_neutral);

        switch (type) {
            case CAR_LOCATION:
                return composePartialIndicator(scale, new int[]{colorNeutral}, partIndex, partsCount);
            case ENGINE_TEMP:
                return composePartialIndicator(scale, new int[]{colorPositive}, partIndex, partsCount);
            case DATA:
            case DATA_ROAMING:
                float value = (getValue() == null) ? 0 : getValue();
                int color = !(value <= scale.getMaximum() * 0.1) ? colorNeutral : colorNegative;
                return composePartialIndicator(scale, new int[]{color}, partIndex, partsCount);
            case SPEED:
            default:
                return composePartialIndicator(scale, new int[]{colorPositive}, partIndex, partsCount);
        }
    }

    private ArcIndicator composeProgressBarIndicator(int[] gradientColors) {
        return composeProgressBarIndicator(gradientColors, scale.getMinimum(), scale.getMaximum());
    }

    /**
     * Uses a solid fill for a single color and a gradient centred at half the measured width and
     * height for more than one. An empty color array throws on gradientColors[0].
     */
    private ArcIndicator composeProgressBarIndicator(int[] gradientColors, float minimum, float maximum) {
        ArcIndicator indicator = new ArcIndicator(getContext());
        indicator.setMinimum(minimum);
        indicator.setMaximum(maximum);
        indicator.setBarWidth(BAR_WIDTH);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        if (gradientColors.length > 1)
            paint.setShader(prepareIndicatorGradient(scale, getMeasuredWidth() / 2, getMeasuredHeight() / 2, gradientColors, null));
        else
            paint.setColor(gradientColors[0]);

        indicator.setFillPaint(paint);

        return indicator;
    }

    /**
     * Range comes from the current measurement. The line color is the analog color for analog
     * gauges, otherwise whatever isStrokeDigitalPositive selects, and digital gauges also get a
     * line offset.
     */
    private RadialScale composeScale(Context context) {
        Scale scale = new Scale(context);
        scale.setMinimum(getMeasurement().getMinValue());
        scale.setMaximum(getMeasurement().getMaxValue());
        scale.setLineVisible(true);
        scale.setStrokeWidth(SCALE_LINE_STROKE_WIDTH);

        int strokeColor = getConfig().isAnalogActive() ?
                R.color.gauge_analog_line :
                isStrokeDigitalPositive() ?
                        R.color.gauge_digital_line :
                        R.color.gauge_digital_line_negative;
        scale.setStrokeColor(context.getResources().getColor(strokeColor));

        scale.setTicksVisible(false);
        if (!getConfig().isAnalogActive())
            scale.setLineOffset(0.1f);

        updateLabelsProperties(scale);

        scale.setStartAngle(getScaleStartAngle());
        scale.setSweepAngle(getScaleSweepAngle());

        return scale;
    }

    protected AbstractCustomTelerikRadRadialGauge.ILabelFormatter getLabelFormatter() {
        return LABEL_FORMATTER;
    }

    protected float getScaleStartAngle() {
        return SCALE_START_ANGLE;
    }

    /**
     * Analog gauges start at -200 degrees and sweep 220, ending at +20; digital gauges sweep a
     * full circle.
     */
    protected float getScaleSweepAngle() {
        return getConfig().isAnalogActive() ?
                SCALE_SWEEP_ANGLE :
                SCALE_SWEEP_ANGLE_DIGITAL;
    }

    /**
     * Existing indicators are removed first so a rebuild does not stack new arcs onto old ones.
     * Each segment's background is added before its foreground, and both sit at location 0.94.
     */
    protected void initBarIndicators(RadialScale scale) {
        if (scale != null && isAnalog()) {
            scale.removeAllIndicators();

            int partsCount = getBarIndicatorPartsCount(scale);

            foreGroundIndicators = new ArcIndicator[partsCount];
            backGroundIndicators = new ArcIndicator[partsCount];

            int backgroundColor = PelraNoApp.getInstance2().getResources().getColor(R.color.gauge_background);
            for (int i = 0; i < partsCount; i++) {
                backGroundIndicators[i] = composePartialIndicator(scale, new int[]{backgroundColor}, i, partsCount);
                scale.addIndicator(backGroundIndicators[i]);
                backGroundIndicators[i].setLocation(0.94f);

                foreGroundIndicators[i] = composeProgressBar(scale, getGaugeType(), i, partsCount);
                scale.addIndicator(foreGroundIndicators[i]);
                foreGroundIndicators[i].setLocation(0.94f);
            }
        }
    }

    private int getBarIndicatorPartsCount(RadialScale scale) {
        return Math.round(scale.getSweepAngle() / BAR_INDICATOR_PART_ANGLE);
    }

    /**
     * Starts from no scales, then adds a fresh scale, its segments, its labels and the title
     * colors, so it can run repeatedly, as updateValues does when the range changes.
     */
    @Override
    protected void initializeScale() {
        removeAllScales();

        scale = composeScale(getContext());
        addScale(scale);
        initBarIndicators(scale);

        updateLabelsProperties(scale);
        prepareTitles();
    }

    /**
     * Whether the digital scale line is drawn in the positive color.
     */
    protected boolean isStrokeDigitalPositive() {
        return true;
    }

    @Override
    public void onConfigChanged(GaugeConfiguration oldConfig, GaugeConfiguration newConfig) {
        super.onConfigChanged(oldConfig, newConfig);
        updateLabelsProperties(scale);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // - compute all dynamic measures and offsets

        titleTextRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());

        float baseSide = Math.min(titleTextRect.height(), titleTextRect.width());

        // compute text geometry
        int titleTextWidth = Math.round(TITLE_WIDTH_FRACTION * baseSide);
        int titleTextHeight = Math.round(TITLE_HEIGHT_FRACTION * baseSide);

        // CAR_LOCATION keeps the title vertically centred; other types lift it, and lift it more
        // for analog than for digital.
        float titleTextVerticalOffsetFraction = (getGaugeType() == MeasurementType.CAR_LOCATION) ?
                TITLE_FULL_SCALE_OFFSET_FRACTION :
                isAnalog() ?
                        TITLE_OFFSET_FRACTION :
                        TITLE_OFFSET_FRACTION_DIGITAL;
        final float titleOffset = getMeasuredHeight() * titleTextVerticalOffsetFraction;

        // compute title geometry
        titleTextRect.set(titleTextRect.left, titleTextRect.top, titleTextRect.left + titleTextWidth, titleTextRect.top + titleTextHeight);
        titleTextRect.offsetTo((getMeasuredWidth() - titleTextWidth) / 2, (getMeasuredHeight() - titleTextHeight) / 2 + Math.round(titleOffset));

        // The full view size is written here only so the next lines can take the view height for
        // the subtitle height.
        subtitleTextRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());

        // compute subtitle geometry
        int subTitleVerticalOffset = Math.round(getMeasuredHeight() * SUBTITLE_OFFSET_FRACTION);
        // The subtitle box sits right under the title box with the same width and 10% of the view
        // height, 40 pixels in the 400 pixel example.
        subtitleTextRect.set(titleTextRect.left, titleTextRect.bottom, titleTextRect.right, titleTextRect.bottom + Math.round((subtitleTextRect.bottom - subtitleTextRect.top) * SUBTITLE_HEIGHT_FRACTION));

        // - populate dynamic offsets and text size

        setTitleVerticalOffset(titleOffset);
        setSubtitleVerticalOffset(subTitleVerticalOffset);
        updateTextSizes();
    }

    /**
     * Formats the scale labels for the specific gauge type.
     */
    private final ILabelFormatter LABEL_FORMATTER = new ILabelFormatter() {
        // Speed labels are whole numbers in the app locale; data labels add the unit label after
        // the number but leave index 0 blank; every other type gets empty labels.
        final String valueFormat = "%.0f";
        @Override
        public String onLabelFormat(int labelIndex, float value) {
            switch (getConfig().getMeasurementType()) {
                default:
                    return "";
                case SPEED:
                    return String.format(PelraNoApp.getInstance2().getAppConfig().getLocale(), valueFormat, value);
                case DATA_ROAMING:
                case DATA:
                    return labelIndex == 0 ? "" :
                            String.format(PelraNoApp.getInstance2().getAppConfig().getLocale(),
                                    valueFormat + getMeasurement().getUnitType().getLabel(), value);
            }
        }
    };

    private void prepareTitles() {
        Resources r = PelraNoApp.getInstance2().getResources();
        getTitle().setTextColor(r.getColor(R.color.text_main));
        getSubtitle().setTextColor(r.getColor(R.color.text_secondary));
    }

    /**
     * Only SPEED, DATA and DATA_ROAMING show labels, outside the scale in the secondary text color
     * and app typeface. The formatter is attached only when the scale is the custom Scale type,
     * which composeScale always creates.
     */
    private void updateLabelsProperties(RadialScale scale) {
        if (scale == null)
            return;

        switch (getConfig().getMeasurementType()) {
            case SPEED:
            case DATA:
            case DATA_ROAMING:
                scale.setLabelsVisible(true);

                Context context = PelraNoApp.getInstance2();
                scale.setLabelsCount(LABELS_COUNT);
                scale.setLabelsOffset(LABELS_OFFSET);
                Paint paint = scale.getLabelsPaint();
                paint.setColor(context.getResources().getColor(R.color.text_secondary));
                paint.setTypeface(FontManager.getInstance(context).getTypeface(context.getAssets()));
                scale.setLabelsPaint(paint);
                scale.setLabelsLayoutMode(LabelPlacement.OUTER);
                if (scale instanceof AbstractCustomTelerikRadRadialGauge.Scale)
                    ((AbstractCustomTelerikRadRadialGauge.Scale) scale).setLabelFormatter(getLabelFormatter());
                break;
            default:
                scale.setLabelsVisible(false);
        }
    }

    /**
     * Fits each text, in pixels, into the rectangle computed by onMeasure; both rectangles are
     * empty until the first measure pass.
     */
    private void updateTextSizes() {
        getTitle().setTextSize(TypedValue.COMPLEX_UNIT_PX, getAdjustedTextSize(getTitle().getPaint(), getTitle().getText().toString(), titleTextRect));
        getSubtitle().setTextSize(TypedValue.COMPLEX_UNIT_PX, getAdjustedTextSize(getSubtitle().getPaint(), getSubtitle().getText().toString(), subtitleTextRect));
    }

    @Override
    public void setValue(Float value) {
        super.setValue(value);
    }

    /**
     * With segments 0.545 to 19.455 and 20.545 to 39.455, a value of 30 shows segment 0 in full,
     * segment 1 from 20.545 to 30, and hides every later one. A value of 20.2 falls in the gap and
     * hides segment 1, and a null value counts as 0, which on a 0-based scale hides every segment.
     */
    protected void updateForeGroundIndicators() {
        if (foreGroundIndicators != null && backGroundIndicators != null) {
            for (int i = 0; i < foreGroundIndicators.length; i++) {
                foreGroundIndicators[i].setVisibility(View.VISIBLE);
                float value = (getValue() == null) ? 0 : getValue();
                if (value >= backGroundIndicators[i].getMinimum()) {
                    foreGroundIndicators[i].setMinimum(backGroundIndicators[i].getMinimum());
                    if (value > backGroundIndicators[i].getMaximum())
                        foreGroundIndicators[i].setMaximum(backGroundIndicators[i].getMaximum());
                    else
                        foreGroundIndicators[i].setMaximum(value);
                } else
                    foreGroundIndicators[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void updateValues() {
        // A changed measurement range forces a full rebuild, since segment bounds and colors are
        // fixed when the segments are built.
        if (scale.getMaximum() != getMeasurement().getMaxValue().floatValue() ||
                scale.getMinimum() != getMeasurement().getMinValue().floatValue()) {
            scale.setMinimum(getMeasurement().getMinValue());
            scale.setMaximum(getMeasurement().getMaxValue());

            initializeScale();
        }

        updateForeGroundIndicators();

        // A measurement without a unit (NDEF) falls back to the default unit of the configured
        // measurement type.
        UnitType valueUnitType = (getMeasurement().getUnitType() == UnitType.NDEF) ?
                getConfig().getMeasurementType().defaultUnitType : getMeasurement().getUnitType();
        getTitle().setText(getValueAsString());
        getSubtitle().setText(valueUnitType.getLabel());

        updateTextSizes();
    }
}
