/*
 * A custom chart view that places a RadCartesianChartView in its layout and draws dated float
 * values as an area series over a categorical date axis and a linear value axis. setData keeps the
 * raw ChartDataPoint array for statistics and saved state. It then expands that array through
 * getSpoofedData into ContentDataPoint rows, one per day, with dates turned into label strings by
 * dateFormatter. The constructors build the axes, series and grid in _initView before _initWithXml
 * applies XML styling, because styling writes to the text and image views that _initView looks up.
 * DottedCategoricalAxis draws only the first and last date labels, with a row of dots between
 * them.
 */
package com.galravo.pelrano.UI.CustomComponents;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelephone.car_obd.R;
import com.telerik.android.common.Util;
import com.telerik.widget.chart.visualization.cartesianChart.CartesianChartGrid;
import com.telerik.widget.chart.visualization.cartesianChart.RadCartesianChartView;
import com.telerik.widget.chart.visualization.cartesianChart.axes.CategoricalAxis;
import com.telerik.widget.chart.visualization.cartesianChart.axes.LinearAxis;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.AreaSeries;
import com.telerik.widget.chart.visualization.common.LineAxis;
import com.telerik.widget.chart.visualization.common.renderers.CartesianAxisLabelRenderer;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.ChartDataPoint;
import com.galravo.pelrano.Model.TextBundleManager;

import font.FontManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import com.telerik.widget.chart.engine.databinding.PropertyNameDataPointBinding;

/**
 * Values come from setData or loadMockData. Labels, axis range and annotations can be changed
 * through the setters after construction.
 */
public class ChartView extends AbstractPelephoneChart<ChartView.ContentDataPoint> {
    /**
     * Callers get this callback after setData replaces the data, but only while the view is
     * attached to a window.
     */
    public interface OnActionPerformed {
        void onDataInvalidated(ChartView chartView);
    }

    /**
     * These are bit flags for getValueCount and can be OR-ed, e.g. CONDITION_EQUAL |
     * CONDITION_GRATER (3) counts values greater than or equal to the threshold.
     */
    public static final int CONDITION_EQUAL = 1;
    public static final int CONDITION_GRATER = 2;
    public static final int CONDITION_LOWER = 4;

    /**
     * This is the fallback category format, day and month such as "7.3", with the app's configured
     * locale. It is used whenever setCategoricalDateFormat got null or an empty string.
     */
    private static final SimpleDateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("d.M", PelraNoApp.getInstance2().getAppConfig().getLocale());

    private OnActionPerformed mActionCallback = null;
    private RadCartesianChartView mChartView = null;
    private LinearAxis mLineAxis = new LinearAxis();
    /**
     * Java runs these field initializers after the super constructor returns and before _initView,
     * so the axes, series and grid already exist when _initView wires them in.
     */
    private CategoricalAxis mCategoricalAxis = new DottedCategoricalAxis();
    private AreaSeries mAreaSeries = new AreaSeries();
    private CartesianChartGrid mGrid = new CartesianChartGrid();
    private SimpleDateFormat mCurrentDateFormatter = null;
    /**
     * This holds the data exactly as given to setData, with null replaced by an empty array. It
     * feeds getMaximum, getMinimum, getValueCount and onSaveInstanceState, none of which see the
     * filler points.
     */
    private ChartDataPoint[] mRawChartData = null;
    private TextView mTextViewPresentationType = null;
    private TextView mTextViewContentType = null;
    private ImageView mImageContentType = null;
    private Random mRandomMockData = new Random(System.currentTimeMillis());
    /**
     * One day in milliseconds (86,400,000). It is the step between consecutive category dates in
     * getSpoofedData.
     */
    private long valueTimeSpan = 24 * 60 * 60 * 1000;
    /**
     * This is the minimum number of rows getSpoofedData returns for non-empty input. Shorter data
     * is padded with earlier days.
     */
    private int spoofedLength = 30;

    /**
     * This constructor skips _initWithXml, so stroke, fill, labels and axis range keep library
     * defaults, and the grid set in _initView stays visible.
     */
    public ChartView(Context context) {
        super(context);
        _initView(context);
    }

    public ChartView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.pelephone_line_chart_style);
    }

    /**
     * _initView must come first, because _initWithXml sets text on mTextViewContentType and the
     * other views it finds.
     */
    public ChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _initView(context);
        _initWithXml(context, attrs, defStyleAttr, R.style.PelephoneChartDefaultStyle);
    }

    /**
     * Self initialization like originally meant in XML file
     * @param context Context which the chart works in
     * @param attrs Attributes which were defined in XML document
     * @param defStyleAttr Default style attribute. @see View
     * @param defStyleRes Default style resource
     */
    private void _initWithXml(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray options = null;
        try {
            options = context.obtainStyledAttributes(attrs, R.styleable.ChartView, defStyleAttr, defStyleRes);

            // Each index is a position in the R.styleable.ChartView array. The axis range and step
            // fall back to the axis's current values when the attribute is absent.
            mLineAxis.setMajorStep(options.getFloat(8, (float) mLineAxis.getMajorStep()));
            mLineAxis.setMinimum(options.getFloat(10, (float) mLineAxis.getMinimum()));
            mLineAxis.setMaximum(options.getFloat(9, (float) mLineAxis.getMaximum()));
            mLineAxis.setLabelFormat(options.getString(7));

            mAreaSeries.setStrokeWidth(options.getFloat(6, 0));
            mAreaSeries.setStrokeColor(options.getColor(5, Color.RED));

            // A missing attribute gives null, which selects DEFAULT_DATE_FORMAT.
            setCategoricalDateFormat(options.getString(2));

            // This defaults to false, so unless the XML asks for it, the grid attached in
            // _initView is removed again.
            setShowGrid(options.getBoolean(14, false));
            setShowCategoricalLine(options.getBoolean(13, false));

            try {
                // A missing attribute gives -1, which setAxisesLabelsStyle ignores because it only
                // acts on positive ids.
                setAxisesLabelsStyle(options.getResourceId(1, -1));
            } catch (Resources.NotFoundException ne) {
            }

            mTextViewContentType.setText(TextBundleManager.getInstance().getTextFromArray(options, 4));
            mImageContentType.setImageDrawable(options.getDrawable(3));
            mTextViewPresentationType.setText(TextBundleManager.getInstance().getTextFromArray(options, 12));

            // transparent fill unless a color is given
            mAreaSeries.setFillColor(options.getColor(0, Color.TRANSPARENT));
        } finally {
            if(options != null) {
                // The TypedArray is recycled even if a setter above throws.
                options.recycle();
            }
        }
    }

    private float nextMokValue(float min, float max) {
        // The result is uniform in [min, max). If min > max, the range is simply reversed.
        return min + mRandomMockData.nextFloat() * (max - min);
    }

    /**
     * The ids below are looked up inside this view, so the layout from getLayoutResource must
     * already be among its children when this runs.
     */
    protected void _initView(Context context) {
        mChartView = new RadCartesianChartView(context);
        ((android.view.ViewGroup) findViewById(R.id.pelephone_chart_view)).addView(mChartView);

        // The bindings read the getValue and getCategory getters of ContentDataPoint by property
        // name, so renaming those getters breaks the series.
        mAreaSeries.setValueBinding(new PropertyNameDataPointBinding("Value"));
        mAreaSeries.setCategoryBinding(new PropertyNameDataPointBinding("Category"));

        mLineAxis.setLabelMargin(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics()));
        mChartView.setVerticalAxis(mLineAxis);

        mLineAxis.setShowLine(false);
        mLineAxis.setTickThickness(0);
        mLineAxis.setTickColor(0xFFFFFF);


        mCategoricalAxis.setLabelMargin(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics()));
        mCategoricalAxis.setShowLine(true);

        mChartView.setHorizontalAxis(mCategoricalAxis);
        mChartView.setGrid(mGrid);
        mChartView.getSeries().add(mAreaSeries);
        mTextViewPresentationType = findViewById(R.id.pelephone_chart_txt_representation_type);
        mTextViewContentType = findViewById(R.id.pelephone_chart_txt_content_type);
        mImageContentType = findViewById(R.id.pelephone_chart_img_content_type);
    }

    /**
     * The line is anchored on the linear (value) axis, so value is a y value. index is the
     * position in the chart's annotation list, and it is also the index that
     * removeLineGridAnnotationAnnotation(int) takes.
     */
    public com.telerik.widget.chart.visualization.annotations.cartesian.CartesianGridLineAnnotation addLineGridAnnotationAnnotation(int index, Object value, int color, int width) {
        CustomCartesianGridLineAnnotation line = new CustomCartesianGridLineAnnotation(mLineAxis, value);
        mChartView.getAnnotations().add(index, line);
        line.setStrokeWidth(width);
        line.setStrokeColor(color);
        line.setZIndex(100);
        return line;
    }

    public void clearAnnotations() {
        mChartView.getAnnotations().clear();
    }

    public String dateFormatter(long timemillis) {
        return dateFormatter(new Date(timemillis));
    }

    @Override
    public int getLayoutResource() {
        return R.layout.pelephone_line_chart;
    }

    /**
     * Null or empty data gives 0, not -Float.MAX_VALUE. Filler points from getSpoofedData are not
     * considered.
     */
    public float getMaximum() {
        if (mRawChartData == null || mRawChartData.length == 0) return 0;
        float currentValue = -Float.MAX_VALUE;
        for (ChartDataPoint originalMockValue : mRawChartData) {
            if (currentValue < originalMockValue.getValue())
                currentValue = originalMockValue.getValue();
        }
        return currentValue;
    }

    public float getMinimum() {
        if (mRawChartData == null || mRawChartData.length == 0) return 0;
        float currentValue = Float.MAX_VALUE;
        for (ChartDataPoint originalMockValue : mRawChartData) {
            if (currentValue > originalMockValue.getValue())
                currentValue = originalMockValue.getValue();
        }
        return currentValue;
    }

    @Override
    protected ArrayList<ContentDataPoint> getSpoofedData(ChartDataPoint[] chartData) {
        if (chartData != null) {
            if (chartData.length != 0) {
                // The capacity is only a hint. Gap fills can take the list past this size.
                ArrayList<ContentDataPoint> spoofedData = new ArrayList<>(Math.max(chartData.length, spoofedLength));
                // Runs until every raw point is added and the list holds at least spoofedLength
                // entries. A gap fill adds its points in one go and can push the size
                // past spoofedLength.
                for (int i = 0; i < chartData.length || spoofedData.size() < spoofedLength; i++) {
                    if (i < chartData.length) {
                        spoofedData.add(new ContentDataPoint(chartData[i].getValue(),
                                dateFormatter(chartData[i].getDate())));
                    }
                    // This branch fills the gap after each point except the last, using neighbours
                    // i and i+1.
                    if (i < chartData.length - 1) {
                        long[] rangeDatesLong = { chartData[i].getDate().getTime(), chartData[i+1].getDate().getTime() };
                        // The count is the ceiling of the gap in days, minus one. A 3-day gap
                        // gives 3+0-1 = 2 fillers, at +1 and +2 days, and a 2.5-day gap gives
                        // 2+1-1 = 2. Points on the same day give -1, so no fillers are added.
                        // Points that are out of order give a negative count, since Java's % keeps
                        // the sign, so no fillers are added either.
                        int spoofedDatesCount = (int) ((rangeDatesLong[1] - rangeDatesLong[0]) / valueTimeSpan +
                                ((rangeDatesLong[1] - rangeDatesLong[0]) % valueTimeSpan > 0 ? 1 : 0)) - 1;
                        float spoofValue = getSpoofingValue(chartData[i].getValue(), chartData[i+1].getValue());
                        for (int j = 1; j <= spoofedDatesCount; j++) {
                            spoofedData.add(new ContentDataPoint(spoofValue,
                                    dateFormatter(rangeDatesLong[0] + j * valueTimeSpan)));
                        }
                    } else if (i >= chartData.length) {
                        float spoofValue = getSpoofingValue(chartData[0].getValue(), chartData[0].getValue());
                        // Each pad goes at index 0 and is one day earlier than the pad before it,
                        // so the list stays in date order. With a single raw point, i runs 1 to
                        // 29, which gives 29 pads dated 1 to 29 days before it.
                        spoofedData.add(0, new ContentDataPoint(spoofValue,
                                dateFormatter(chartData[0].getDate().getTime() - (i - chartData.length + 1) * valueTimeSpan)));
                    }
                }
                return spoofedData;
            }
        }
        // Null and empty input both give an empty list, which clears the series.
        return new ArrayList<>(0);
    }

    /**
     * A point is counted once if any selected flag matches, because && binds tighter than ||. For
     * example, condition 6 (GRATER|LOWER) counts every value not equal to value. A condition of 0
     * always gives 0.
     */
    public int getValueCount(float value,int condition) {
        if(mRawChartData == null) return 0;
        int ret = 0;
        for (ChartDataPoint originalMockValue : mRawChartData)
            if(((condition & CONDITION_EQUAL) == CONDITION_EQUAL) && originalMockValue.getValue() == value
                    || ((condition & CONDITION_GRATER) == CONDITION_GRATER) && originalMockValue.getValue() > value
                    || ((condition & CONDITION_LOWER) == CONDITION_LOWER) && originalMockValue.getValue() < value)
                ret++;
        return ret;
    }

    /**
     * Fills the chart with random values between minimum and maximum, 30 hours apart.
     */
    public void loadMockData(float minimum, float maximum, int howmanyelements) {
        ArrayList<ContentDataPoint> values = new ArrayList<>();
        for (int i = 0; i < howmanyelements; i++) {
            // These points bypass setData, so mRawChartData, the statistics methods, the saved
            // state and the callback do not reflect them.
            values.add(new ContentDataPoint(nextMokValue(minimum, maximum), dateFormatter(new Date(System.currentTimeMillis() + i * 108000000L))));
        }
        mAreaSeries.setData(values);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast requires that the state is the one built by onSaveInstanceState. setData runs
        // before super restores, so the spoofed series is rebuilt from the saved raw points.
        ChartDataParcelableState spc = (ChartDataParcelableState) state;
        setData(spc.getChartData());
        super.onRestoreInstanceState(spc.getSuperState());
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the raw data is saved. Filler rows are rebuilt on restore.
        return new ChartDataParcelableState(super.onSaveInstanceState(), this.mRawChartData);
    }

    public void removeLineGridAnnotationAnnotation(com.telerik.widget.chart.visualization.annotations.cartesian.CartesianGridLineAnnotation annotation) {
        mChartView.getAnnotations().remove(annotation);
    }

    public void setAxisesLabelColor(int color) {
        mLineAxis.setLabelTextColor(color);
        mCategoricalAxis.setLabelTextColor(color);
    }

    public void setAxisesLabelSize(int size) {
        mLineAxis.setLabelSize(size);
        mCategoricalAxis.setLabelSize(size);
    }

    public void setAxisesLabelsStyle(int styleRes) {
        // Zero and negative ids, including the -1 from _initWithXml, leave the labels unchanged.
        if(styleRes <= 0) return;

        Typeface typeface = null;
        TypedArray options = null;
        try {
            // Result indices follow this int array: 0 is textSize and 1 is textColor. The
            // fallbacks are 50 px and black.
            options = getContext().obtainStyledAttributes(styleRes, new int[]{android.R.attr.textSize, android.R.attr.textColor});

            setAxisesLabelColor(options.getColor(1, Color.BLACK));
            setAxisesLabelSize(options.getDimensionPixelSize(0, 50));
        } finally {
            if (options != null) {
                options.recycle();
            }
        }

        try {
            // In the layout editor the typeface load is skipped and only size, colour and style
            // are applied.
            if (!isInEditMode()) {
                typeface = FontManager.fromStyle(getContext(), styleRes).getTypeface(getContext().getAssets());
            }
        } catch(Exception e) {
            // Any failure while loading the font is thrown as a RuntimeException, which stops the
            // styling.
            throw new RuntimeException("Typeface loading error");
        }

        mLineAxis.setLabelFontStyle(styleRes);
        if (typeface != null) {
            mLineAxis.setLabelFont(typeface);
        }

        mCategoricalAxis.setLabelFontStyle(styleRes);
        if (typeface != null) {
            mCategoricalAxis.setLabelFont(typeface);
        }

    }

    /**
     * Categories are stored as strings when setData runs, so a new format only applies to data set
     * afterwards. A custom pattern uses the JVM default locale, while the default format uses the
     * app locale.
     */
    public void setCategoricalDateFormat(java.lang.String format) {
        if (TextUtils.isEmpty(format)) {
            mCurrentDateFormatter = null;
        } else {
            mCurrentDateFormatter = new SimpleDateFormat(format);
        }
    }

    public void setContentType(int id) {
        mTextViewContentType.setText(TextBundleManager.getInstance().getText2(id));
    }

    public void setData(ChartDataPoint[] values) {
        // The raw array keeps a non-null value for the statistics. getSpoofedData receives the
        // original argument, which turns null into an empty series.
        mRawChartData = values == null ? new ChartDataPoint[0] : values;
        hideNotification();
        mAreaSeries.setData(getSpoofedData(values));
        if (mActionCallback != null && isAttachedToWindow()) {
            mActionCallback.onDataInvalidated(this);
        }
    }

    public void setImageContentType(int id) {
        setImageContentType(getContext().getResources().getDrawable(id));
    }

    /**
     * The current label font, style, margin, format, size, colour and converter are copied from
     * the axis at call time. Call this after styling the axis. When the wrapper returns false, the
     * label is not drawn.
     */
    public void setLinearLabelRenderer(final ILabelRendererWrapper renderer) {
        CartesianAxisLabelRenderer newRenderer = new CartesianAxisLabelRenderer(mLineAxis) {
            @Override
            public void renderLabel(Canvas canvas, com.telerik.widget.chart.engine.elementTree.ChartNode label) {
                if (renderer.renderLabel(canvas, label)) {
                    super.renderLabel(canvas, label);
                }
            }
        };
        newRenderer.setLabelFont(mLineAxis.getLabelFont());
        newRenderer.setLabelFontStyle(mLineAxis.getLabelFontStyle());
        newRenderer.setLabelMargin(mLineAxis.getLabelMargin());
        newRenderer.setLabelFormat(mLineAxis.getLabelFormat());
        newRenderer.setLabelSize(mLineAxis.getLabelSize());
        newRenderer.setLabelTextColor(mLineAxis.getLabelTextColor());
        newRenderer.setLabelValueToStringConverter(mLineAxis.getLabelValueToStringConverter());
        mLineAxis.setLabelRenderer(newRenderer);
    }

    public void setLinerAxisMajorStep(double majorStep) {
        mLineAxis.setMajorStep(majorStep);
    }

    public void setLinerAxisMaximum(double maximum) {
        mLineAxis.setMaximum(maximum);
    }

    public void setLinerAxisMinimum(double minimum) {
        mLineAxis.setMinimum(minimum);
    }

    public void setOnActionPerformed(OnActionPerformed callback) {
        this.mActionCallback = callback;
    }

    public void setPresentationType(int id) {
        mTextViewPresentationType.setText(TextBundleManager.getInstance().getText2(id));
    }

    public void setShowCategoricalLine(boolean visible) {
        mCategoricalAxis.setShowLine(visible);
    }

    public void setShowGrid(boolean visible) {
        // Passing null removes the grid. The same mGrid instance is reattached when it is shown
        // again.
        mChartView.setGrid(visible ? mGrid : null);
    }

    public String dateFormatter(Date date) {
        // A null mCurrentDateFormatter means setCategoricalDateFormat got null or an empty
        // pattern.
        return mCurrentDateFormatter == null ? DEFAULT_DATE_FORMAT.format(date) : mCurrentDateFormatter.format(date);
    }

    public void removeLineGridAnnotationAnnotation(int index) {
        mChartView.getAnnotations().remove(index);
    }

    public void setContentType(String text) {
        mTextViewContentType.setText(text);
    }

    public void setImageContentType(Drawable drawable) {
        mImageContentType.setImageDrawable(drawable);
    }

    public void setPresentationType(String text) {
        mTextViewPresentationType.setText(text);
    }

    public interface ILabelRendererWrapper {
        boolean renderLabel(Canvas canvas, com.telerik.widget.chart.engine.elementTree.ChartNode label);
    }

    /**
     * The dot colour, gap and radius are in pixels, and a colour of 0 means use the label text
     * colour.
     */
    private static class DottedCategoricalAxis extends CategoricalAxis {

        private float dotRadius = 11;
        private float dotGap = 10;
        private int dotColor = 0;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public DottedCategoricalAxis() {
            super();
            // The axis gets its renderer directly from createDefaultLabelRenderer, which builds a
            // CartesianAxisLabelRenderer tied to this axis.
            setLabelRenderer(createDefaultLabelRenderer());
        }

        // Calls the private LineAxis.drawLine(Canvas) through reflection
        private void drawLine(Canvas canvas) {
            try {
                Method m = LineAxis.class.getDeclaredMethod("drawLine", Canvas.class);
                m.setAccessible(true);
                // The call runs on this axis, so the line uses this axis's own settings.
                // Reflection failures are only logged, and the line is not drawn.
                m.invoke(this, canvas);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        // Draws the first and last labels with a row of dots between them
        private void renderLabels(Canvas canvas) {
            // Only the first and last labels are rendered.
            if (getModel().getLabels() == null)
                return;

            Util.convertToRectF(getModel().chartArea().getLayoutSlot());
            RectF lastCoord = new RectF();
            RectF firstCoord = new RectF();
            try {
                com.telerik.widget.chart.engine.axes.AxisLabelModel first = (com.telerik.widget.chart.engine.axes.AxisLabelModel) getModel().getLabels().get(0);
                getLabelRenderer().renderLabel(canvas, first);
                firstCoord = Util.convertToRectF(first.getLayoutSlot());
                com.telerik.widget.chart.engine.axes.AxisLabelModel last = (com.telerik.widget.chart.engine.axes.AxisLabelModel) getModel().getLabels().get(getModel().getLabels().size() - 1);
                getLabelRenderer().renderLabel(canvas,last);
                lastCoord = Util.convertToRectF(last.getLayoutSlot());
            } catch (IndexOutOfBoundsException e) {
            }

            RectF mtfRect = new RectF(firstCoord.right,
                    firstCoord.top,
                    lastCoord.left,
                    lastCoord.bottom);
            // A dotColor of 0 (none set) falls back to the label colour.
            paint.setColor(dotColor != 0 ? dotColor : getLabelTextColor());

            float availableWidth = mtfRect.width();
            float minimumDotGap = dotGap;
            // This finds how many dots fit with at least dotGap around each one. For a width of
            // 300 with the defaults: (300 - 10) / 32 = 9.06, which truncates to 9 dots.
            int howManyDots = (int) ((availableWidth - minimumDotGap) / (dotRadius * 2 + minimumDotGap));
            // The leftover space is spread evenly over the howManyDots + 1 gaps. Continuing the
            // example: (300 - 198) / 10 = 10.2 px per gap.
            float actualDotGap = (mtfRect.width() - (2 * dotRadius * howManyDots)) / (howManyDots + 1);
            for (int i = 1; i <= howManyDots; i++) {
                // The centre of dot i is at left + i*(2r + gap) - r. The first dot is at left +
                // 21.2, which is one gap plus one radius.
                canvas.drawCircle(mtfRect.left + dotRadius * i * 2 + i * actualDotGap - dotRadius, mtfRect.centerY(), dotRadius, paint);
            }
        }

        @Override
        protected CartesianAxisLabelRenderer createDefaultLabelRenderer() {
            return new CartesianAxisLabelRenderer(this);
        }

        public int getDotColor() {
            return dotColor;
        }

        public float getDotGap() {
            return dotGap;
        }

        public float getDotRadius() {
            return dotRadius;
        }

        @Override
        public void render(Canvas canvas) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getLineColor());
            if (getShowLine()) {
                drawLine(canvas);
            }
            renderLabels(canvas);

        }

        public void setDotColor(int dotColor) {
            this.dotColor = dotColor;
        }

        public void setDotGap(float dotGap) {
            this.dotGap = dotGap;
        }

        public void setDotRadius(float dotRadius) {
            this.dotRadius = dotRadius;
        }
    }

    private class CustomCartesianGridLineAnnotation extends com.telerik.widget.chart.visualization.annotations.cartesian.CartesianGridLineAnnotation {
        public CustomCartesianGridLineAnnotation(com.telerik.widget.chart.visualization.common.CartesianAxis axis,
                                                 Object anchorValue) {
            super(axis, anchorValue);
            // strokePaint is the inherited stroke paint, and smoothing it makes thin lines drawn
            // at fractional positions look cleaner.
            strokePaint.setAntiAlias(true);
        }
    }

    /**
     * These are the rows bound to the area series. The category is an already formatted date
     * string, so charts sharing a label string share a category.
     */
    public static class ContentDataPoint {
        private float value;
        private String date;

        public ContentDataPoint(float value, String date) {
            this.value = value;
            this.date = date;
        }

        public String getCategory() {
            return date;
        }

        public float getValue() {
            return value;
        }

        public void setCategory(String value) {
            this.date = value;
        }

        public void setValue(float value) {
            this.value = value;
        }
    }
}
