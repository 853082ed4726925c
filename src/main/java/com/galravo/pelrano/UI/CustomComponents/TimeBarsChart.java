/*
 * Draws daily values as rounded bars, paged either as the seven days of one week or as four weekly
 * sums over a 28-day month. Raw points come in through setData, and getSpoofedData sorts them and
 * fills gaps with zero bars before they land in mDataSet. invalidateDataSet then cuts the current
 * page from that list, pushes it into the bar series and refreshes the navigation buttons. The
 * presentation type and mCurrentPage are the shared state that every paging method reads. Tapping
 * a bar switches between the two views at the matching page, and the next and previous buttons
 * move the page and run invalidateDataSet again. Styling comes from XML attributes, read once in
 * the constructors after _initView has built the chart, axes and renderers.
 */
package com.galravo.pelrano.UI.CustomComponents;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelephone.car_obd.R;
import com.telerik.android.common.Util;
import com.telerik.widget.chart.visualization.cartesianChart.RadCartesianChartView;
import com.telerik.widget.chart.visualization.cartesianChart.axes.CategoricalAxis;
import com.telerik.widget.chart.visualization.cartesianChart.axes.LinearAxis;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.BarSeries;
import com.telerik.widget.chart.visualization.cartesianChart.series.pointrenderers.ChartDataPointRenderer;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.ChartDataPoint;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Protocol.TimeUtils;

import com.telerik.widget.chart.visualization.behaviors.ChartSelectionBehavior;
import com.telerik.widget.chart.visualization.behaviors.ChartSelectionChangeListener;
import com.telerik.widget.chart.visualization.behaviors.ChartSelectionContext;
import com.telerik.widget.chart.visualization.behaviors.ChartSelectionMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Random;

import com.telerik.widget.chart.engine.databinding.PropertyNameDataPointBinding;

import com.telerik.widget.chart.engine.dataPoints.DataPoint;

import font.FontManager;

/**
 * The parent chart class is typed on BarDataPoint, which is the item type getSpoofedData produces
 * from raw ChartDataPoint arrays and the type every bar of the series is bound to.
 */
public class TimeBarsChart extends AbstractPelephoneChart<TimeBarsChart.BarDataPoint> {

    private static final String LOG_TAG = "PelephoneTimeBarsChart";
    /**
     * Ids passed to OnActionPerformed.onButtonPressed after the next or previous button has
     * already moved the page and redrawn.
     */
    private static final int BUTTON_NEXT = 0, BUTTON_PREV = 1;

    /*
     * Controller Variables
     */
    private OnActionPerformed mActionCallback = null;
    /**
     * Null until the first setPresentationType call; calcSumAndCount, invalidateDataSet and
     * updateNavigationStatus all switch on it, so a type must be set before data is invalidated.
     */
    private TimeBarsChart.PresentationType mPresentationType = null;
    /*
    Should be initialized as zero unless restored
     */
    private int mCurrentPage = 0;
    /**
     * One entry per day, put in date order by invalidateDataSet; a week page covers 7 consecutive
     * entries and a month page 28, so page p starts at index 7p or 28p.
     */
    private ArrayList<BarDataPoint> mDataSet = new ArrayList<BarDataPoint>();

    /*
     * View Variables
     */
    private RadCartesianChartView mChartView = null;
    private TextView mTextViewPresentationType = null;
    /**
     * Title shown for each presentation type, indexed by enum ordinal and filled by
     * setPresentationTypeTitles.
     */
    private CharSequence[] mPresentationTypes = new CharSequence[TimeBarsChart.PresentationType.values().length];
    /**
     * Custom bar colors per presentation type ordinal; a null row means getBarColorForType uses
     * the enum's default colors.
     */
    private int[][] mPresentationColors = new int[TimeBarsChart.PresentationType.values().length][];
    private TextView mTextViewContentType = null;
    private ImageView mImageContentType = null;
    private View mContainerNavigationBar = null;
    private Button mButtonNavigationBarNext = null;
    private Button mButtonNavigationBarPrev = null;
    private TextView mTextViewLegendVerticalTitle = null;
    /**
     * Label for a single-day bar; with the default pattern, 5 March formats as 5.3.
     */
    private SimpleDateFormat mCategoryDateFormat = new SimpleDateFormat("d.M",
            PelraNoApp.getInstance2().getAppConfig().getLocale());
    /**
     * Start and end parts of a weekly bar label; joined they give labels such as 1-7.3 for a week
     * from 1 to 7 March.
     */
    private SimpleDateFormat mCategoryIntervalSDateFormat = new SimpleDateFormat("d-",
            PelraNoApp.getInstance2().getAppConfig().getLocale());
    private SimpleDateFormat mCategoryIntervalEDateFormat = new SimpleDateFormat("d.M",
            PelraNoApp.getInstance2().getAppConfig().getLocale());
    /*
     * Chart Specific Variables
     */
    private BarSeries mBarSeries = null;
    private int mBarLabelOffset = 0; // in pixels
    /**
     * Style resource applied to the bar value labels in _initView through setBarLabelTextStyle.
     */
    private int mBarLabelStyle = R.style.TimeBarsBarLabelFontStyle;
    private String mBarLabelFormat = null;
    /**
     * Color of the full-height track drawn behind every bar; XML attribute 1 can replace it, and
     * each render reads the current value.
     */
    private int mBarBackgroundColor = 0xfff7f7f7;
    private Paint mBarPaint = null;
    private TextPaint mBarLabelPaint = null;
    private CategoricalAxis mCategoricalAxis = new CategoricalAxis(); // x
    private LinearAxis mLinerAxis = new LinearAxis(); // y
    /**
     * Custom text for the top major tick of the value axis; null keeps the axis's own label.
     */
    private String mLastLabelInLinearAxis = null;
    /**
     * Explicit 100% reference for getPercentage; used only when above zero, otherwise
     * mCalculatedPercentageMaxValue applies.
     */
    private double mPercentageMaxValue = 0;
    /**
     * Largest value among the bars of the current page, recomputed on every invalidateDataSet.
     */
    private double mCalculatedPercentageMaxValue = 0;
    private String mLinearAxisLabelValueFormat = null;
    private String mLinearAxisLabelPercentFormat = null;

    /*
     * Development Variables
     */
    private ChartDataPoint[] mRawChartData = null;
    /**
     * Step between zero-valued filler bars inserted by getSpoofedData: one day.
     */
    private long valueTimeSpan = DateUtils.DAY_IN_MILLIS;
    /**
     * Initial capacity of the list in getSpoofedData and the size checked before each raw point is
     * added.
     */
    private int totalItemCount = 28;
    /**
     * Seeded with the current time, so mock values differ from run to run.
     */
    private Random mMockRandomizer = new Random(System.currentTimeMillis());
    private long MOCK_TIME_SPAN = DateUtils.DAY_IN_MILLIS;
    /**
     * Chooses whether bars bind to Value or Percentage; set through setLinearAxisPresentation.
     */
    private boolean isPresentedInPercent = false;

    /**
     * Code-only construction skips _initFromXml, so no presentation type is set until
     * setPresentationType is called.
     */
    public TimeBarsChart(Context context) {
        super(context);
        _initView(context);
    }

    /**
     * Builds the views first, since every setter in _initFromXml writes into them, then applies
     * attributes with the time_bars_chart_style theme attribute as the default style.
     */
    public TimeBarsChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        _initView(context);

        _initFromXml(context, attrs, R.attr.time_bars_chart_style);
    }

    /**
     * Same as the two-argument form, except defStyle is passed on as the default style attribute.
     */
    public TimeBarsChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _initView(context);

        _initFromXml(context, attrs, defStyle);
    }

    /**
     * Order matters here: both axis formats are stored before setLinearAxisPresentation applies
     * one of them, and bar colors are set before setPresentationType triggers the first
     * invalidateDataSet.
     */
    private void _initFromXml(Context context, AttributeSet attrs,
                              int defStyle) {
        // TimeBarsChartDefaultStyle supplies values when defStyle resolves to no style in the
        // theme.
        TypedArray timeBarsChartAttributes = context
                .obtainStyledAttributes(attrs,
                        R.styleable.TimeBarsChart, defStyle,
                        R.style.TimeBarsChartDefaultStyle);
        TypedArray presentationTypes = null;

        try {
            setBarLabelFormat(timeBarsChartAttributes
                    .getString(0));
	    // Each axis format setter stores its format but writes to the axis only if its mode is the
	    // active one.
	    setLinerAxisLabelValueFormat(timeBarsChartAttributes
			    .getString(12));
	    setLinerAxisLabelPercentFormat(timeBarsChartAttributes
			    .getString(11));
            // Zero, the default, leaves percentages based on the largest visible bar.
            setMaximumForPercentage(timeBarsChartAttributes.getFloat(
                    13, 0));
            setLinearAxisPresentation(timeBarsChartAttributes
                    .getBoolean(10, false));
            setCategoryDateFormat(timeBarsChartAttributes
                    .getString(4));
            setCategoryIntervalFormat(timeBarsChartAttributes
                            .getString(6)
                    , timeBarsChartAttributes
                            .getString(5));
            setVerticalLegendTitle(timeBarsChartAttributes
                    .getString(9));

            // Attribute 14 may be an array of string resource ids, resolved through
            // TextBundleManager, or an array of plain text entries.
            CharSequence[] presentationTypesText = null;
            try {

                int presentationTypesId = timeBarsChartAttributes
                        .getResourceId(
                                14,
                                0);
                // Throwing here routes the missing-array case into the catch below, which reads
                // the attribute as a plain text array instead.
                if (presentationTypesId == 0)
                    throw new Exception(
                            "No resource id found for presentation_titles");

                presentationTypes = getResources().obtainTypedArray(
                        presentationTypesId);
                if (presentationTypes.length() <= 0)
                    throw new Exception(
                            "empty typed array for presentation_titles");

                presentationTypesText = new CharSequence[presentationTypes.length()];

                for (int i = 0; i < presentationTypes.length(); i++) {
                    // An entry with no resource id is taken as literal text.
                    int titleKey = presentationTypes.getResourceId(i, 0);
                    if (titleKey == 0)
                        presentationTypesText[i] = presentationTypes
                                .getText(i);
                    else
                        presentationTypesText[i] = TextBundleManager.getInstance().getText2(titleKey);
                }

            } catch (Exception ex) {
                // not a resource array of titles, read it as a plain text array
                presentationTypesText = timeBarsChartAttributes
                        .getTextArray(14);
            } finally {
                // Recycled whether the array was read fully or the fallback ran.
                if (presentationTypes != null)
                    presentationTypes.recycle();
            }

            // Types without a title get an empty string.
            setPresentationTypeTitles(presentationTypesText);

            // Attribute 8 gives the content label text, read through TextBundleManager, and
            // attribute 7 gives its icon.
            setContentType(TextBundleManager.getInstance().getTextFromArray(timeBarsChartAttributes,
                    8));
            setContentDrawable(timeBarsChartAttributes
                    .getDrawable(7));

            // A resource id that does not resolve raises NotFoundException here, which leaves the
            // enum default colors in use for that type.
            try {
                setPresentationBarColors(
                        context,
                        PresentationType.DAYS_IN_WEEK,
                        timeBarsChartAttributes
                                .getResourceId(
                                        2,
                                        -1));
            } catch (Resources.NotFoundException ex) {
                // falls back to internal colors
            }

            try {
                setPresentationBarColors(
                        context,
                        PresentationType.WEEKS_IN_MONTH,
                        timeBarsChartAttributes
                                .getResourceId(
                                        3,
                                        -1));
            } catch (Resources.NotFoundException ex) {
                // falls back to internal colors
            }

            // Falls back to the field's current value when attribute 1 is absent.
            setBarBackgroundColor(timeBarsChartAttributes
                    .getColor(
                            1,
                            mBarBackgroundColor));

            // Attribute 15 is an ordinal into PresentationType, and the default 0 is
            // WEEKS_IN_MONTH. Because mPresentationType is still null at this point, this call
            // never returns early, so it always runs the first invalidateDataSet, on page 0.
            setPresentationType(
                    PresentationType.values()[timeBarsChartAttributes
                            .getInt(15,
                                    0)], true);

        } finally {
            timeBarsChartAttributes.recycle();
        }
    }

    /**
     * Tries to load the set of colors from an Resource Array
     *
     * @param context
     * @param type
     * @param resId   Resource Array ID
     */
    private void setPresentationBarColors(Context context,
                                          PresentationType type, int resId) {
        // getResourceId was given -1 as the fallback, so an absent attribute returns here without
        // touching the colors.
        if (resId <= 0)
            return;
        // Sized to the type's bar count; entries the resource leaves out or gives as transparent
        // stay 0, which is Color.TRANSPARENT and not the enum default.
        int[] colors = new int[type.default_colors.length];

        TypedArray arrayResources = null;
        try {
            arrayResources = context.getResources().obtainTypedArray(resId);
            for (int i = 0; i < arrayResources.length()
                    && i < colors.length; i++) {
                int color = arrayResources.getColor(i, Color.TRANSPARENT);
                if (color != Color.TRANSPARENT)
                    colors[i] = color;
            }
            // Replaces any earlier custom row for this type.
            setPresentationBarColors(type, colors);
        } catch (UnsupportedOperationException ex) {
            // can not read the array. could be a regular array
        } finally {
            if (arrayResources != null)
                arrayResources.recycle();
        }
    }

    /**
     * Returns the sum of the current page's daily values and the number of bars to divide it by: 7
     * on a week page and 4 on a month page, however full the page is. Example: week page 1 of 10
     * entries sums indices 7 to 9 and returns count 7.
     */
    private synchronized float[] calcSumAndCount() {
        if (mDataSet == null || mDataSet.size() == 0)
            return new float[]{0, 0};

        float sum = 0;
        float count = 0;
        switch (mPresentationType) {
            case DAYS_IN_WEEK: {
                TimeBarsChart.PresentationType pType = PresentationType.DAYS_IN_WEEK;
                count = pType.getBarsCount();

                for (int i = mCurrentPage * pType.getBarsCount(); i < mDataSet
                        .size()
                        && i < (mCurrentPage + 1) * count; i++)
                    sum += mDataSet.get(i).value;
            }
            break;
            case WEEKS_IN_MONTH: {
                // A month page spans 4 weeks of 7 days, so weekMaxSize is 28 and page p sums
                // whichever of indices 28p to 28p+27 exist.
                TimeBarsChart.PresentationType weekPType = PresentationType.DAYS_IN_WEEK;
                float weekMaxSize = weekPType.getBarsCount()
                        * PresentationType.WEEKS_IN_MONTH.getBarsCount();

                count = PresentationType.WEEKS_IN_MONTH.getBarsCount();

                for (int i = (int) (mCurrentPage * weekMaxSize); i < mDataSet
                        .size()
                        && i < (mCurrentPage + 1) * weekMaxSize; i++)
                    sum += mDataSet.get(i).value;
            }
            break;
        }

        return new float[]{sum, count};
    }

    /**
     * Takes the custom row for this type when one is set; a null row throws NullPointerException,
     * which is caught to keep the enum default. A custom row must be at least as long as the
     * type's bar count.
     */
    private int getBarColorForType(TimeBarsChart.PresentationType type, int index) {
        int color = type.default_colors[index];
        try {
            color = mPresentationColors[type.ordinal()][index];
        } catch (NullPointerException ex) {
            // no custom colors set, keep the default color
        }
        return color;
    }

    /**
     * Reference value that getPercentage divides by.
     */
    private double getMaxValue() {
        if (mPercentageMaxValue > 0)
            return mPercentageMaxValue;
        return mCalculatedPercentageMaxValue;
    }

    /**
     * Steps page down until its first day index lies inside the data, then clamps the result to
     * zero. Example: 10 entries in week mode on page 3: indices 21 and 14 are past the end but 7
     * is not, so page 1. With no data the loop stops at -1 and 0 is returned.
     */
    private int invalidateCurrentPage(int page) {
        switch (getPresentationType()) {
            case DAYS_IN_WEEK: {
                while (PresentationType.DAYS_IN_WEEK.getBarsCount() * page >= getDataSize())
                    page--;
                break;
            }
            case WEEKS_IN_MONTH: {
                while (PresentationType.WEEKS_IN_MONTH.getBarsCount() * page
                        * PresentationType.DAYS_IN_WEEK.getBarsCount() >= getDataSize())
                    page--;
                break;
            }
        }

        return page < 0 ? 0 : page;
    }

    /**
     * Rebuilds the bars shown: sorts mDataSet, clamps mCurrentPage, builds exactly 7 or 4 bars for
     * the page, padding with BLANK, and records the page maximum for percentages. Every change of
     * data, page or type goes through here for the chart to update.
     */
    private synchronized void invalidateDataSet() {

        // first sort list by date
        Collections.sort(mDataSet, new Comparator<BarDataPoint>() {
            @Override
            public int compare(BarDataPoint barDataPoint, BarDataPoint barDataPoint1) {
                // Orders by each point's first date; every point in mDataSet comes from a date
                // constructor, so dates is set.
                return barDataPoint.dates[0].compareTo(barDataPoint1.dates[0]);
            }
        });


        // Float.MIN_VALUE is the smallest positive float, so a page of zeros or blanks keeps a
        // tiny positive maximum and getPercentage yields 0 for zero-valued bars.
        mCalculatedPercentageMaxValue = Float.MIN_VALUE;
        ArrayList<BarDataPoint> filteredData = new ArrayList<BarDataPoint>();

        // Clamped before slicing so the loops below start on a page that holds data, if there is
        // any.
        mCurrentPage = invalidateCurrentPage(mCurrentPage);

        switch (mPresentationType) {
            case DAYS_IN_WEEK: {
                int from = mCurrentPage * PresentationType.DAYS_IN_WEEK.getBarsCount();
                int to = (mCurrentPage + 1) * PresentationType.DAYS_IN_WEEK.getBarsCount();

                for (int i = from;
                     i < to;
                     i++) {
                    // Slots past the data become BLANK, so a week page always has 7 bars.
                    if (i < 0 || i >= mDataSet.size()) // check out of bounds
                        filteredData.add(BarDataPoint.BLANK);
                    else {
                        filteredData.add(mDataSet.get(i));
                        mCalculatedPercentageMaxValue = Math.max(
                                mCalculatedPercentageMaxValue, mDataSet.get(i)
                                        .getValue());
                    }
                }
                break;
            }
            case WEEKS_IN_MONTH: {
                // The month view covers 4 weeks of 7 days, so 28 entries. Each month page starts
                // at a multiple of 28: page 1 starts at 28.
                int stackedBarsPerMonth = PresentationType.WEEKS_IN_MONTH.getBarsCount()
                        * PresentationType.DAYS_IN_WEEK.getBarsCount();
                int from = mCurrentPage * stackedBarsPerMonth;

                BarDataPoint[] entries = new BarDataPoint[2];
                // One pass per week: i is the first day index of weeks 0 to 3 of this page.
                for (int i = from; i < from + stackedBarsPerMonth; i += PresentationType.DAYS_IN_WEEK.getBarsCount()) {
                    if (i < mDataSet.size()) // if the desired is available
                        entries[0] = mDataSet.get(i);
                    else entries[0] = BarDataPoint.BLANK;
                    float weeklySum = 0;
                    int weekSize = 0;
                    // weekSize counts every loop step, so it always ends at 7, even when the week
                    // runs past the data.
                    for (int j = 0; j < PresentationType.DAYS_IN_WEEK.getBarsCount(); j++, weekSize++)
                        if (i + j < mDataSet.size())
                            weeklySum += mDataSet.get(i + j).getValue();
                    // Ends the interval at day 7 of the week, or at the last entry when the week
                    // is cut short. Example: 30 entries on page 1: the first week starts at 28,
                    // sums entries 28 and 29 and ends at 29; the other three weeks become BLANK.
                    if (i + weekSize - 1 < mDataSet.size())
                        entries[1] = mDataSet.get(i + weekSize - 1);
                    else {
                        if (entries[0] != BarDataPoint.BLANK)
                            entries[1] = mDataSet.get(mDataSet.size() - 1);
                        else entries[1] = BarDataPoint.BLANK;
                    }

                    // A week becomes a bar only when both ends exist; its label joins the two
                    // dates with the interval formats.
                    if (entries[0] != BarDataPoint.BLANK
                            && entries[1] != BarDataPoint.BLANK) {
                        filteredData.add(new BarDataPoint(
                                this, entries[0].dates[0], entries[1].dates[0], weeklySum));
                        mCalculatedPercentageMaxValue = Math.max(
                                mCalculatedPercentageMaxValue, weeklySum);
                    }  else filteredData.add(BarDataPoint.BLANK);
                }
                break;
            }
        }

        // The series reads each item through the Category binding and the Value or Percentage
        // binding set up in _initView.
        mBarSeries.setData(filteredData);
        mChartView.getSeries();
        updateNavigationStatus();

        // The listener hears about every rebuild, including those caused by page buttons and type
        // changes.
        if (mActionCallback != null)
            mActionCallback.onDataInvalidated(this);

    }

    /**
     * Uniform value in the range from (inclusive) to to (exclusive).
     */
    private float nextMockValue(float from, float to) {
        return from + (to - from) * mMockRandomizer.nextFloat();
    }

    private void setMaximum(double maximum) {
            mLinerAxis.setMaximum(maximum);
    }

    /**
     * Maximum value used for the percentage calculation.
     * A value of zero or less uses the maximum calculated from the shown data.
     */
    private void setMaximumForPercentage(double in_maximum) {
        mPercentageMaxValue = in_maximum;
    }

    /**
     * Enables previous on any page after the first, and next while data remains beyond this page;
     * hides the whole bar when neither applies. Example: 10 entries in week mode on page 0: 10 is
     * more than 7, so next is enabled.
     */
    private void updateNavigationStatus() {
        int currentShown = 0;
        switch (mPresentationType) {
            case WEEKS_IN_MONTH:
                currentShown = PresentationType.WEEKS_IN_MONTH.getBarsCount()
                        * PresentationType.DAYS_IN_WEEK.getBarsCount();
                break;
            case DAYS_IN_WEEK:
                currentShown = PresentationType.DAYS_IN_WEEK.getBarsCount();
        }

        mButtonNavigationBarPrev.setEnabled(mCurrentPage > 0);
        mButtonNavigationBarNext.setEnabled(mDataSet.size() <= currentShown
                * (mCurrentPage + 1) ? false : true);
        mContainerNavigationBar
                .setVisibility(mButtonNavigationBarNext.isEnabled()
                        || mButtonNavigationBarPrev.isEnabled() ? View.VISIBLE
                        : View.GONE);
    }

    /**
     * Builds the chart inside the time_bar_chart container and wires the selection, navigation
     * buttons, series renderers and axes. findViewById needs the layout from getLayoutResource to
     * be present already, and the constructors call this before any attribute setter.
     */
    protected void _initView(final Context context) {
        // region Chart Initialization

        mChartView = new RadCartesianChartView(context);
        ((android.view.ViewGroup) findViewById(R.id.time_bar_chart)).addView(mChartView);
        mChartView.setContentDescription( getResources().getText( R.string.accessibility_chart_view ) );

        ChartSelectionBehavior selectionBehavior = new ChartSelectionBehavior();
        selectionBehavior.setDataPointsSelectionMode( ChartSelectionMode.SINGLE );
        selectionBehavior.setSelectionChangeListener(new ChartSelectionChangeListener() {
            @Override
            public void onSelectionChanged(ChartSelectionContext e) {
                com.telerik.widget.chart.engine.elementTree.ChartNode clickedElement = e.selectedDataPoint();
                // Deselection gives no data point; only a selected bar switches views.
                if (clickedElement == null)
                    return;
                // Month to week: week k of month page p holds days 28p+7k, which is week page
                // 4p+k. Week to month: integer division maps, for example, week page 5 to month
                // page 1.
                if (getPresentationType() == PresentationType.WEEKS_IN_MONTH)
                    setPresentationType(PresentationType.DAYS_IN_WEEK,
                            mCurrentPage * PresentationType.WEEKS_IN_MONTH.getBarsCount()
                                    + clickedElement.index());
                else
                    setPresentationType(PresentationType.WEEKS_IN_MONTH,
                            mCurrentPage / PresentationType.WEEKS_IN_MONTH.getBarsCount());
            }
        });

        mChartView.getBehaviors().add(selectionBehavior);

        // endregion
        // region Views initialization
        setBarLabelFormat(null); // init to default label value
        mTextViewPresentationType = (TextView) findViewById(R.id.pelephone_chart_txt_representation_type);
        mTextViewContentType = (TextView) findViewById(R.id.pelephone_chart_txt_content_type);
        mTextViewLegendVerticalTitle = (TextView) findViewById(R.id.time_bar_legend_vertical);
        mImageContentType = (ImageView) findViewById(R.id.pelephone_chart_img_content_type);
        mContainerNavigationBar = findViewById(R.id.time_bar_navigation_bar);

        // region Navigation controls

        ColorStateList enabledStates = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_enabled},
                        new int[]{-android.R.attr.state_enabled}},

                new int[]{
                        context.getResources().getColor(R.color.time_bars_nav_button_enabled),
                        context.getResources().getColor(R.color.time_bars_nav_button_disabled)});

        // The same color list goes on both buttons, so the enabled state set by
        // updateNavigationStatus shows in their text color.
        mButtonNavigationBarNext = (Button) findViewById(R.id.time_bar_navigation_next);
        mButtonNavigationBarNext.setTextColor(enabledStates);
        mButtonNavigationBarNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page moves first, invalidateDataSet clamps it, and then the listener is told
                // which button was pressed.
                mCurrentPage++;
                invalidateDataSet();
                if (mActionCallback != null)
                    mActionCallback.onButtonPressed(
                            TimeBarsChart.this, BUTTON_NEXT);
            }
        });
        TextBundleManager.setButtonText(mButtonNavigationBarNext,
                R.string.time_bars_next);

        mButtonNavigationBarPrev = (Button) findViewById(R.id.time_bar_navigation_prev);
        mButtonNavigationBarPrev.setTextColor(enabledStates);
        mButtonNavigationBarPrev.setText(TextBundleManager.getInstance().getText2(R.string.time_bars_prev));
        mButtonNavigationBarPrev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentPage--;
                invalidateDataSet();
                if (mActionCallback != null)
                    mActionCallback.onButtonPressed(
                            TimeBarsChart.this, BUTTON_PREV);
            }
        });
        // endregion

        // endregion

        // region Data Set Initialization
        mBarSeries = new BarSeries();

        mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBarPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        mBarLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mBarLabelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // 3dp converted to pixels; at density 2 this is 6.
        mBarLabelOffset = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 3, getResources()
                        .getDisplayMetrics());
        // Needs mBarLabelPaint, created just above.
        setBarLabelTextStyle(context, mBarLabelStyle);
        // Binds by property name to BarDataPoint's getters: Category gives the x slot and Value
        // the bar height, until percent mode swaps in Percentage.
        mBarSeries
                .setCategoryBinding(new PropertyNameDataPointBinding("Category"));
        mBarSeries.setValueBinding(new PropertyNameDataPointBinding("Value"));
        // Customize Renderers
        mBarSeries.setDataPointRenderer(new ChartDataPointRenderer() {
            @Override
            public void renderPoint(Canvas canvas, DataPoint point) {
                RectF bounds =
                        Util.convertToRectF(point.getLayoutSlot());

                // Same horizontal span as the bar, stretched over the full plot height; used as
                // the bar's background track and as the room for its label.
                RectF mainContainerBounds = new RectF(bounds.left, (float) point.chartArea().getPlotArea().getLayoutSlot().getY(), bounds.right, (float) point.chartArea().getPlotArea().getLayoutSlot().getBottom());

                // render what should be in the background
                mBarPaint.setColor(mBarBackgroundColor);
                barRenderer(canvas, mainContainerBounds, mBarPaint, true);

                // Bar color follows the bar's position on the page, so the k-th bar takes the k-th
                // color of the type.
                mBarPaint.setColor(getBarColorForType(mPresentationType,
                        point.index()));
                barRenderer(canvas, bounds, mBarPaint, false);

                BarDataPoint barDataPoint = (BarDataPoint) point.getDataItem();
                // Blank slots get no value label.
                if (barDataPoint != BarDataPoint.BLANK)
                    barLabelRenderer(canvas, bounds, mainContainerBounds, barDataPoint,
                            mBarLabelPaint);
            }
        });

        mCategoricalAxis.setLabelRenderer(new com.telerik.widget.chart.visualization.common.renderers.CartesianAxisLabelRenderer(mCategoricalAxis) {
            @Override
            public void renderLabel(Canvas canvas, com.telerik.widget.chart.engine.elementTree.ChartNode element) {
                Object label = ((com.telerik.widget.chart.engine.elementTree.ContentNode) element).getContent();
                // Blank bars carry a category starting with B_, so their axis labels are skipped.
                if (label == null || label.toString().startsWith("B_")) // do not show blanks label
                    return;
                super.renderLabel(canvas, element);
            }
        });
        // Only the label whose collection index equals the model's major tick count is swapped for
        // mLastLabelInLinearAxis, drawn without fitting; all other labels render normally.
        mLinerAxis.setLabelRenderer(new com.telerik.widget.chart.visualization.common.renderers.CartesianAxisLabelRenderer(mLinerAxis) {
            @Override
            public void renderLabel(Canvas canvas, com.telerik.widget.chart.engine.elementTree.ChartNode element) {
                // the last major tick shows the custom last label, if one is set
                if (mLastLabelInLinearAxis != null
                        && ((com.telerik.widget.chart.engine.elementTree.ContentNode) element).getContent() != null
                        && element.collectionIndex() == this.axis.getModel().majorTickCount()) {
                    com.telerik.widget.chart.visualization.common.Axis axis = this.axis;
                    renderLabelNoFitMode(canvas, axis.getLayoutSlot(element, axis.getLastLayoutContext()),
                            mLastLabelInLinearAxis, (com.telerik.widget.chart.engine.axes.AxisLabelModel) element);
                    return;
                }
                super.renderLabel(canvas, element);
            }
        });

        mChartView.setHorizontalAxis(mCategoricalAxis);
        mChartView.setVerticalAxis(mLinerAxis);

        // turn off axis drawing
        mCategoricalAxis.setShowLine(false);
        // apply value formatting by default
        setLinerAxisLabelValueFormat("%.0f");

        // Axis lines and ticks are hidden, leaving only the labels.
        mLinerAxis.setShowLine(false);
        mLinerAxis.setTickThickness(0.0f);
        mLinerAxis.setTickColor(Color.TRANSPARENT);
        setAxisesLabelStyle(R.style.TimeBarsChartLabelsFontStyle);

        // The series is added last, after its bindings and renderer are in place.
        mChartView.getSeries().add(mBarSeries);

        // endregion

    }

    /**
     * Draws the formatted value centered on the bar: above it when the text height plus offset
     * fits in the gap between the bar top and the plot top, otherwise inside the bar below its
     * top. Example: text 20px high, offset 3, plot 200px, bar 150px: 23 is less than 50, so the
     * baseline sits 3px above the bar.
     */
    protected void barLabelRenderer(Canvas canvas, RectF data,
                                    RectF mainContainer, BarDataPoint barDataPoint, TextPaint barLabelPaint) {
        if (barDataPoint == null)
            return;

        // Formatted with the app locale; setBarLabelFormat never leaves mBarLabelFormat empty.
        String text = String.format(PelraNoApp.getInstance2().getAppConfig().getLocale(),
                this.mBarLabelFormat, barDataPoint.getValue());
        Rect measureRect = new Rect();
        barLabelPaint.getTextBounds(text, 0, text.length(), measureRect);
        float cY = measureRect.height() + this.mBarLabelOffset;
        if (cY < mainContainer.height() - data.height())        // don't render label over chart area
            cY = data.top - cY;                 // just above the bar
        else cY = data.top + cY;                    // render label inside bar
        measureRect.offsetTo(
                (int) (mainContainer.left + (mainContainer.width() - measureRect
                        .width()) / 2),
                (int) cY);
        // drawText takes the text baseline, so the rectangle's bottom edge is passed.
        canvas.drawText(text, measureRect.left, measureRect.bottom,
                barLabelPaint);
    }

    /**
     * Fills a bar whose top corners curve in by half the bar width, giving a rounded cap; the
     * bottom corners stay square because bottomCornerRadius is 0.
     */
    protected void barRenderer(Canvas canvas, RectF bounds, Paint paint, boolean drawBackground) {
        Path path = new Path();

        // Example: a bar 20px wide gets 10px top corners.
        float cornerRadius = bounds.width() / 2;

        float bottomCornerRadius = 0;

        //move to top left
        path.moveTo(bounds.left + cornerRadius, bounds.top);
        //top edge to top right
        path.lineTo(bounds.right - cornerRadius, bounds.top);
        //top right corner
        path.quadTo(bounds.right, bounds.top, bounds.right, bounds.top + cornerRadius);
        //right edge to bottom right
        path.lineTo(bounds.right, bounds.bottom - bottomCornerRadius);
        //bottom right corner
        path.quadTo(bounds.right, bounds.bottom, bounds.right - bottomCornerRadius, bounds.bottom);
        //bottom edge to bottom left
        path.lineTo(bounds.left + bottomCornerRadius, bounds.bottom);
        //bottom left corner
        path.quadTo(bounds.left, bounds.bottom, bounds.left, bounds.bottom - bottomCornerRadius);
        //left edge to top left
        path.lineTo(bounds.left, bounds.top + cornerRadius);
        //top left corner
        path.quadTo(bounds.left, bounds.top, bounds.left + cornerRadius, bounds.top);
        //close path
        path.close();

        canvas.drawPath(path, paint);
    }

    /*
     * # Chart Controller Methods
     */
    public synchronized void addBarData(float value, Date date) {
        // Appends without redrawing; call a method that runs invalidateDataSet, such as
        // setCurrentPage, to show the change.
        mDataSet.add(new BarDataPoint(this, value, date));
    }

    public synchronized void clearData() {
        // Redraws straight away, leaving an all-blank page.
        mDataSet.clear();
        invalidateDataSet();
    }

    /**
     * Per-bar mean of the current page: the daily mean on a week page and the weekly mean on a
     * month page; 0 when there is no data.
     */
    public float getAverage() {
        float[] sumAndCount = this.calcSumAndCount();
        if (sumAndCount[1] != 0)
            return (sumAndCount[0]) / sumAndCount[1];
        else
            return 0;
    }

    public synchronized BarDataPoint getBarData(int index) {
        // Indexes the full day list, not the page; the list is in date order only after
        // invalidateDataSet has run.
        return mDataSet.get(index);
    }

    public synchronized int getDataSize() {
        return mDataSet.size();
    }

    @Override
    public int getLayoutResource() {
        // This layout must hold every view id looked up in _initView.
        return R.layout.pelephone_time_bar_chart;
    }

    public TimeBarsChart.PresentationType getPresentationType() {
        return mPresentationType;
    }

    /**
     * Turns raw points into one bar per day: sorts them by time, then after each point except the
     * last adds zero bars at one-day steps toward the next point. The 28-item limit is checked
     * before each raw point, so filler bars can take the list past it.
     */
    @Override
    protected ArrayList<BarDataPoint> getSpoofedData(
            ChartDataPoint[] services2) {
        // gaps between consecutive points are filled with zero-valued bars
        ArrayList<BarDataPoint> data = new ArrayList<BarDataPoint>(totalItemCount);

        ChartDataPoint[] services = services2;
        if (services2 == null)
            services = new ChartDataPoint[]{};

        // first sort list by date
        Arrays.sort(services, new Comparator<ChartDataPoint>() {
            @Override
            public int compare(ChartDataPoint chartDataPoint, ChartDataPoint chartDataPoint1) {
                if (chartDataPoint.getTimeMillis() == chartDataPoint1.getTimeMillis())
                    return 0;
                else if (chartDataPoint.getTimeMillis() < chartDataPoint1.getTimeMillis())
                    return -1;
                else return 1;
            }
        });

        for (int i = 0; i < services.length && data.size() < totalItemCount; i++) {
            if (i < services.length - 1) {
                data.add(new BarDataPoint(this, services[i].getValue(), services[i]
                        .getDate()));
                // Dividing by one day plus 1 ms makes exact day multiples fill one fewer: points 3
                // days apart give 259200000 / 86400001 = 2 filler bars, at +1 and +2 days, and
                // points 1 day apart give none.
                long daysDiff = ((services[i + 1].getTimeMillis() - services[i]
                        .getTimeMillis())
                        / (valueTimeSpan + 1));

                for (long j = 1; j <= daysDiff; j++) {
                    data.add(new BarDataPoint(this, 0, new Date(
                            services[i].getTimeMillis()
                                    + valueTimeSpan * j)));
                }

            } else
                data.add(new BarDataPoint(this, services[i].getValue(),
                        services[i].getDate()));
        }

        return data;
    }

    public float getSum() {
        // Covers the current page only.
        return calcSumAndCount()[0];
    }

    public boolean isLinearPresentationInPercent() {
        return isPresentedInPercent;
    }

    /**
     * Adds count random values, one day apart starting now, then redraws once at the end.
     */
    public void loadMockData(float from, float to, int count) {
        for (int i = 0; i < count; i++) {
            addBarData(nextMockValue(from, to), new Date(System.currentTimeMillis() + i *
                    MOCK_TIME_SPAN));
        }
        invalidateDataSet();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Rebuilds the data from the saved raw points before passing the parent's state up; the
        // state must be the ChartDataParcelableState written by onSaveInstanceState.
        this.setData(((ChartDataParcelableState) state)
                        .getChartData()
        );
        super.onRestoreInstanceState(((ChartDataParcelableState) state)
                .getSuperState());
    }

    // State Engine
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable saved = super.onSaveInstanceState();
        // Wraps the parent's state together with the raw points last passed to setData.
        return new ChartDataParcelableState(saved, mRawChartData);
    }

    public synchronized BarDataPoint removeData(int index) {
        // Removes from the full day list without redrawing.
        return mDataSet.remove(index);
    }

    public void setAxisesLabelColor(int color) {
        mCategoricalAxis.setLabelTextColor(color);
        mLinerAxis.setLabelTextColor(color);
    }

    public void setAxisesLabelSize(int labelSize) {
        mCategoricalAxis.setLabelSize((float) labelSize);
        mLinerAxis.setLabelSize((float) labelSize);
    }

    /**
     * Reads textSize and textColor from the style, defaulting to 50px and black, for both axes,
     * then loads its font; font errors become a RuntimeException, and a null typeface keeps each
     * axis's current font.
     */
    public void setAxisesLabelStyle(int styleId) {
        TypedArray timeBarChartLabelAttr = getContext().obtainStyledAttributes(
                styleId, new int[]{android.R.attr.textSize,
                        android.R.attr.textColor});
        try {
            // Indices 1 and 0 follow the order of the attribute array above: textSize first,
            // textColor second.
            setAxisesLabelColor(timeBarChartLabelAttr.getColor(1, Color.BLACK));

            setAxisesLabelSize(timeBarChartLabelAttr.getDimensionPixelSize(0,
                    50));
        } finally {
            timeBarChartLabelAttr.recycle();
        }

        Typeface face;
        try {
            face = FontManager.fromStyle(getContext(),
                    styleId).getTypeface(getContext().getAssets());
        } catch (Exception ex) {
            throw new RuntimeException("Type face error", ex);
        }

        mCategoricalAxis.setLabelFontStyle(styleId);
        if (face != null)
            mCategoricalAxis.setLabelFont(face);

        mLinerAxis.setLabelFontStyle(styleId);
        if (face != null)
            mLinerAxis.setLabelFont(face);
    }

    /**
     * Sets the label drawn for the last major tick of the linear axis
     *
     * @param label
     */
    public void setAxisesLastLabel(String label) {
        this.mLastLabelInLinearAxis = label;
    }

    public void setBarBackgroundColor(int barBackgroundColor) {
        // Read on each bar render, so the next redraw picks it up.
        this.mBarBackgroundColor = barBackgroundColor;
    }

    public synchronized void setBarData(int index, float value, Date date) {
        // Replaces one day without redrawing or re-sorting.
        mDataSet.set(index, new BarDataPoint(this, value, date));
    }

    public void setBarLabelFormat(String format) {
        // Null or empty falls back to %.0f, so 12.7 is labeled 13.
        mBarLabelFormat = TextUtils.isEmpty(format) ? "%.0f" : format;
    }

    /**
     * Set the Vertical Offset to draw the label from the bar
     *
     * @param offset In Pixels
     */
    public void setBarLabelOffset(int offset) {
        this.mBarLabelOffset = offset;
    }

    public void setBarLabelTextColor(int color) {
        this.mBarLabelPaint.setColor(color);
    }

    public void setBarLabelTextSize(int size) {
        this.mBarLabelPaint.setTextSize(size);
    }

    /**
     * Applies the style's font, text color (default red) and text size (default 100px) to the bar
     * label paint.
     */
    public void setBarLabelTextStyle(Context context, int styleId) {
        TypedArray timeBarChartLabelAttr = context.obtainStyledAttributes(
                styleId, new int[]{android.R.attr.textSize,
                        android.R.attr.textColor});
        try {
            setBarLabelTypeFace(FontManager.fromStyle(context, styleId).getTypeface(
                    context.getAssets()));
            setBarLabelTextColor(timeBarChartLabelAttr.getColor(1, Color.RED));
            setBarLabelTextSize(timeBarChartLabelAttr.getDimensionPixelSize(0,
                    100));
        } finally {
            timeBarChartLabelAttr.recycle();
        }
    }

    public void setBarLabelTypeFace(Typeface typeface) {
        this.mBarLabelPaint.setTypeface(typeface);
    }

    public void setCategoryDateFormat(String format) {
        // Null or empty uses d.M; dates are formatted in the app time zone from TimeUtils, and
        // only bars built afterwards use the new format.
        if (TextUtils.isEmpty(format))
            this.mCategoryDateFormat = new SimpleDateFormat("d.M",
                    PelraNoApp.getInstance2().getAppConfig().getLocale());
        else
            this.mCategoryDateFormat = new SimpleDateFormat(format,
                    PelraNoApp.getInstance2().getAppConfig().getLocale());
        mCategoryDateFormat.setTimeZone(TimeUtils
                .getAppTimeZone());
    }

    public void setCategoryIntervalFormat(String startFormat, String endFormat) {
        // Each part falls back on its own: d- for the start and d.M for the end.
        if (TextUtils.isEmpty(startFormat))
            this.mCategoryIntervalSDateFormat = new SimpleDateFormat("d-",
                    PelraNoApp.getInstance2().getAppConfig().getLocale());
        else
            this.mCategoryIntervalSDateFormat = new SimpleDateFormat(startFormat,
                    PelraNoApp.getInstance2().getAppConfig().getLocale());
        mCategoryIntervalSDateFormat.setTimeZone(TimeUtils.getAppTimeZone());

        if (TextUtils.isEmpty(endFormat))
            this.mCategoryIntervalEDateFormat = new SimpleDateFormat("d.M",
                    PelraNoApp.getInstance2().getAppConfig().getLocale());
        else
            this.mCategoryIntervalEDateFormat = new SimpleDateFormat(endFormat,
                    PelraNoApp.getInstance2().getAppConfig().getLocale());
        mCategoryIntervalEDateFormat.setTimeZone(TimeUtils.getAppTimeZone());
    }

    public void setContentDrawable(Drawable content) {
        this.mImageContentType.setImageDrawable(content);
    }

    public void setContentType(CharSequence in_contentType) {
        this.mTextViewContentType.setText(in_contentType);
    }

    /**
     * Should set the invisible data and recalculate view
     *
     * @param page Data Page
     */
    public void setCurrentPage(int page) {
        // Out-of-range pages are clamped by invalidateDataSet; a negative page becomes 0.
        this.mCurrentPage = page;
        invalidateDataSet();
    }

    public synchronized void setData(ChartDataPoint[] services) {
        // Keeps the raw array for state saving, rebuilds the day list, shows a no-data notice when
        // the input is null or empty, and redraws.
        mRawChartData = services == null ? new ChartDataPoint[0] : services;
        this.mDataSet.clear();
        this.mDataSet.addAll(getSpoofedData(services));

        if (services != null && services.length >= 1)
            hideNotification();
        else
            showNotification(R.drawable.ico_error_logo, R.string.chart_no_data);

        invalidateDataSet();
    }

    /**
     * Switches the bar height binding between getValue and getPercentage and applies the matching
     * stored axis format. In percent mode bars scale against getMaxValue; for example, 30 against
     * a maximum of 60 gives 50.
     */
    public void setLinearAxisPresentation(boolean isPresentedInPercent) {
        this.isPresentedInPercent = isPresentedInPercent;
        if (isPresentedInPercent) {
            mBarSeries.setValueBinding(new PropertyNameDataPointBinding("Percentage"));
            setLinerAxisLabelPercentFormat(mLinearAxisLabelPercentFormat);
        } else {
            mBarSeries.setValueBinding(new PropertyNameDataPointBinding("Value"));
            setLinerAxisLabelValueFormat(mLinearAxisLabelValueFormat);
        }
    }

    public void setLinerAxisLabelPercentFormat(String format) {
        // The default %.0f%% prints 50 as 50%; the format reaches the axis only while percent mode
        // is on.
        mLinearAxisLabelPercentFormat = TextUtils.isEmpty(format) ? "%.0f%%" : format;
        if (isLinearPresentationInPercent())
            mLinerAxis.setLabelFormat(TextUtils.isEmpty(mLinearAxisLabelPercentFormat) ?
                    "%.0f%%" : mLinearAxisLabelPercentFormat);
    }

    public void setLinerAxisLabelValueFormat(String format) {
	    // Stored always, but applied to the axis only outside percent mode.
	    mLinearAxisLabelValueFormat = TextUtils.isEmpty(format) ? "%.0f" : format;
	    if (!isLinearPresentationInPercent())
		    mLinerAxis.setLabelFormat(TextUtils.isEmpty(mLinearAxisLabelValueFormat) ?
				    "%.0f" : mLinearAxisLabelValueFormat);
    }

    public void setOnActionCallback(TimeBarsChart.OnActionPerformed callback) {
        this.mActionCallback = callback;
    }

    public void setPresentationType(TimeBarsChart.PresentationType pType) {
        // Keeps the current page; the call does nothing if this type is already active.
        setPresentationType(pType, mCurrentPage);
    }

    public void setPresentationTypeTitles(CharSequence[] titles) {
        // One title per enum ordinal; missing entries become empty strings. The title view is
        // rewritten only when setPresentationType changes the type.
        for (int i = 0; i < mPresentationTypes.length; i++) {
            if (titles == null || i >= titles.length)
                mPresentationTypes[i] = "";
            else
                mPresentationTypes[i] = titles[i];
        }
    }

    public void setVerticalLegendTitle(String title) {
        this.mTextViewLegendVerticalTitle.setText(title);
    }

    public void setContentDrawable(int resoruceId) {
        this.mImageContentType.setImageResource(resoruceId);
    }

    public void setPresentationType(TimeBarsChart.PresentationType type, int currentPage) {
        setPresentationType(type, currentPage, true);
    }

    protected void setPresentationType(TimeBarsChart.PresentationType type, boolean userAction) {
        // Resets to page 0.
        setPresentationType(type, 0, userAction);
    }

    /**
     * Does nothing when the type is already active, so the page argument is then ignored;
     * otherwise updates the title, type and page, redraws, and notifies with the userAction flag.
     */
    protected void setPresentationType(TimeBarsChart.PresentationType type, int currentPage, boolean userAction) {
        if (this.mPresentationType == type)
            return;

        if (mPresentationTypes != null
                && type.ordinal() < mPresentationTypes.length)
            mTextViewPresentationType.setText(mPresentationTypes[type
                    .ordinal()]);

        this.mPresentationType = type;
        this.mCurrentPage = currentPage;

        invalidateDataSet();

        if (mActionCallback != null)
            mActionCallback.onTypeChanged(this, type, userAction);
    }

    public void setPresentationBarColors(PresentationType type, int[] barColorSet) {
        int typeIndex = type.ordinal();
        // The row must cover every bar index of the type, since getBarColorForType catches only a
        // null row.
        mPresentationColors[typeIndex] = barColorSet;
    }

    /**
     * Chart callbacks: after a navigation button moves the page, after every invalidateDataSet,
     * and after a change of presentation type.
     */
    public interface OnActionPerformed {
        void onButtonPressed(TimeBarsChart chart, int buttonId);

        void onDataInvalidated(TimeBarsChart chart);

        void onTypeChanged(TimeBarsChart chart, TimeBarsChart.PresentationType pType, boolean userAction);
    }

    /**
     * One bar item, either a single day or a week interval, with its label and value; BLANK fills
     * empty slots.
     */
    public static class BarDataPoint {
        /**
         * Shared placeholder with no parent and no dates; the chart compares against it by
         * identity.
         */
        private static final BarDataPoint BLANK = new BarDataPoint(null, 0);
        private static int blank_counter = 0;

        private final TimeBarsChart parent;
        private final String category;
        private float value;
        private Date[] dates = null;

        public String getCategory() {
            // Each call on BLANK returns a new B_ name from a counter shared by all charts, so
            // blank slots never repeat a category; the axis renderer hides them.
            return this == BLANK ? "B_" + blank_counter++ : category;
        }

        /**
         * The value as a percent of the parent's getMaxValue; BLANK has no parent and reports 0.
         */
        public float getPercentage() {
            if (parent == null)
                return 0;

            return (float) ((this.value / parent.getMaxValue()) * 100);
        }


        public float getValue() {
            return value;
        }

        public void setValue(float value) {
            this.value = value;
        }

        /**
         * Week interval: the label is the start date in the start format followed by the end date
         * in the end format, and dates are stored earliest first so sorting uses the interval's
         * start.
         */
        private BarDataPoint(TimeBarsChart parent, Date start, Date end,
                             float value) {
            this(parent, value, parent.mCategoryIntervalSDateFormat.format(start)
                    + parent.mCategoryIntervalEDateFormat.format(end)
            );

            this.dates = start.before(end) ?
                    new Date[]{start, end}
                    :
                    new Date[]{end, start};
        }

        private BarDataPoint(TimeBarsChart parent, float value, Date date) {
            // Single day labeled with the parent's day format.
            this(parent, value, parent.mCategoryDateFormat.format(date));
            this.dates = new Date[]{date};
        }

        private BarDataPoint(String category, float value) {
            this(null, value, category);
        }

        private BarDataPoint(TimeBarsChart parent, float value, String category) {
            this.category = category;
            this.value = value;
            this.parent = parent;
        }
    }

    /**
     * Each type's bar count is the length of its default color list: 4 for WEEKS_IN_MONTH and 7
     * for DAYS_IN_WEEK. All paging math relies on these counts.
     */
    public enum PresentationType {
        WEEKS_IN_MONTH(new int[]{0xFF9ABDEB, 0xFF96C7E2, 0xFF89E5C8,
                0xFF80F9B7}), DAYS_IN_WEEK(new int[]{0xFF9ABDEB, 0xFF96C7E2,
                0xFF91D1DA, 0xFF8DDBD1, 0xFF89E5C8, 0xFF84EFC0, 0xFF80F9B7});

        private final int[] default_colors;

        PresentationType(int[] colors) {
            default_colors = colors;
        }

        public int getBarsCount() {
            return default_colors.length;
        }
    }

    /**
     * A linear axis whose model is a PrecentageAxisModel built with the given 100% value.
     */
    private static class PercentageAxis extends LinearAxis {

        private final double hunderedPrecentValue;

        public PercentageAxis(double hunderedPrecentValue) {
            this.hunderedPrecentValue = hunderedPrecentValue;
        }

        @Override
        protected com.telerik.widget.chart.engine.axes.AxisModel createModel() {
            return new PrecentageAxisModel(this.hunderedPrecentValue);
        }
    }

    private static class PrecentageAxisModel extends com.telerik.widget.chart.engine.axes.continuous.LinearAxisModel {

        private final double hunderedPrecentValue;

        /**
         * Fixes the model's range from 0 to the given value, in steps of 10.
         */
        public PrecentageAxisModel(double hunderedPrecentValue) {
            this.hunderedPrecentValue = hunderedPrecentValue;
            this.setMajorStep(10);
            this.setMaximum(hunderedPrecentValue);
            this.setMinimum(0);
        }

        @Override
        protected Iterable<com.telerik.widget.chart.engine.axes.AxisTickModel> generateTicks(
                com.telerik.widget.chart.engine.axes.continuous.ValueRange<Double> range) {
            // Each base tick is cast to MajorTickModel and copied into a new major tick whose
            // first argument is its value times 100, keeping its value and virtual index.
            Iterable<com.telerik.widget.chart.engine.axes.AxisTickModel> ticks = super.generateTicks(range);

            ArrayList<com.telerik.widget.chart.engine.axes.AxisTickModel> hunderedTicks =
                    new ArrayList<com.telerik.widget.chart.engine.axes.AxisTickModel>();

            for (com.telerik.widget.chart.engine.axes.AxisTickModel baseTick : ticks) {
                com.telerik.widget.chart.engine.axes.AxisTickModel tick =
                        (com.telerik.widget.chart.engine.axes.MajorTickModel) baseTick;
                hunderedTicks.add(new com.telerik.widget.chart.engine.axes.MajorTickModel(tick.value() * 100.0, tick.value(), tick.virtualIndex()));
            }

            return hunderedTicks;
        }
    }
}
