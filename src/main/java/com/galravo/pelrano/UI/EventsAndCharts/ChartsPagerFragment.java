/*
 * Shows a swipeable set of history charts for one event category: car mechanics (fuel consumption,
 * mileage, accumulator voltage) or safety (rapid acceleration, emergency brakes, speed). The outer
 * fragment holds a ViewPager whose adapter builds one chart fragment per page from the category,
 * and a page indicator that follows the selected page. Each chart fragment inflates a shared frame
 * with a tip line, a notification panel and a stub for its own layout. When its view is created,
 * it requests history for its measurement type over a window that ends at the next midnight and
 * whose length comes from the parent's category. Responses pass through onDataReceived, which
 * shows either a no-data notification or the content, and subclasses then push the points into
 * their chart and refresh their summary labels when the chart reports invalidated data.
 */
package com.galravo.pelrano.UI.EventsAndCharts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelephone.car_obd.R;
import com.galravo.UI.CustomComponents.PageIndicator;
import com.galravo.Protocol.RequestBody;
import activity.BaseFragment;
import app.pelrano.request.HistoryRequest;
import app.dialog.CustomDialog;
import app.locale.Language2;
import com.galravo.pelrano.AppSettings;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.ChartData;
import com.galravo.pelrano.Model.ChartDataPoint;
import com.galravo.pelrano.Model.Event;
import com.galravo.pelrano.Model.MeasurementType;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Model.UnitType;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.TransactionCallback;
import com.galravo.pelrano.UI.CustomComponents.AbstractPelephoneChart;
import com.galravo.pelrano.UI.CustomComponents.ChartView;
import com.galravo.pelrano.UI.CustomComponents.TimeBarsChart;
import font.CustomFontSpan;
import font.FontManager;
import logging.LogWriter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;

public class ChartsPagerFragment extends BaseFragment {
    private PageIndicator pageIndicator = null;
    private ViewPager pager = null;
    /**
     * Category that decides the page count, which chart sits at each position, the activity title
     * and the length of each chart's data window. It is set by newInstance, and restoreGroupType
     * reads it back when the fragment is recreated without it.
     */
    private EventCategory groupType = null;
    private ChartsPagerAdapter adapter = null;
    /**
     * The offset is static, so every chart in the process shares it, and the last newInstance call
     * sets it: 27 days (27 × 86,400,000 = 2,332,800,000 ms) for CAR_MECHANIC and 29 days
     * (2,505,600,000 ms) for any other category. rangeOffsetFor falls back to it when a chart's
     * category is unknown.
     */
    private static long rangeOffset =  27l * 24l * DateUtils.HOUR_IN_MILLIS;

    /**
     * Sets the field directly and also stores the category in the arguments. A fragment recreated
     * by the framework comes back through its no-argument constructor with the field null, and
     * restoreGroupType then reads the category from there. The call also overwrites the shared
     * static offset used by every chart.
     */
    public static ChartsPagerFragment newInstance(EventCategory groupType) {
        ChartsPagerFragment fragment = new ChartsPagerFragment();
        fragment.groupType = groupType;
        rangeOffset = rangeOffsetOf(groupType);

        Bundle args = new Bundle();
        args.putSerializable(EventAndChartsActivity.groupTypeExtraKey, groupType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * CAR_MECHANIC gets a 27-day window. Every other value, null included, gets 29 days.
     */
    private static long rangeOffsetOf(EventCategory groupType) {
        return groupType == EventCategory.CAR_MECHANIC ? 27l * 24l * DateUtils.HOUR_IN_MILLIS : 29l * 24l * DateUtils.HOUR_IN_MILLIS;
    }

    /**
     * Prefers the category of the chart's parent pager, so charts under a safety pager use 29 days
     * even if a later newInstance call set the static field for car mechanics. The static value is
     * used only when the chart is not hosted by this class or the parent has no category yet.
     */
    private static long rangeOffsetFor(Fragment chart) {
        Fragment parent = chart.getParentFragment();
        EventCategory type = parent instanceof ChartsPagerFragment ? ((ChartsPagerFragment) parent).groupType : null;
        return type == null ? rangeOffset : rangeOffsetOf(type);
    }

    /**
     * Looks in this order: the field if already set, then the saved state under "group_type"
     * (written by onSaveInstanceState), then the arguments under the activity's extra key. Any
     * exception, such as missing arguments or a failed cast, is swallowed and leaves the field as
     * it was.
     */
    private void restoreGroupType(Bundle args) {
        if (groupType != null) return;
        EventCategory type = null;
        //try to restore
        try {
            if (args != null)
                type = (EventCategory) args.getSerializable("group_type");

            if (type == null)
                type = (EventCategory) getArguments().getSerializable(EventAndChartsActivity.groupTypeExtraKey);
        } catch (Exception e) {
            //silently
        }
        if (type != null)
            groupType = type;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before the adapter is created, because getCount and getItem both switch on
        // groupType.
        restoreGroupType(savedInstanceState);
        View root = inflater.inflate(R.layout.events_and_charts_pager_fragment, null);
        pageIndicator = (PageIndicator) root.findViewById(R.id.car_mechanic_charts_indicator);
        pager = (ViewPager) root.findViewById(R.id.car_mechanic_charts_pager);
        // No category has more than three pages, so a limit of three keeps every page's fragment
        // alive whichever page is selected. refreshCharts can then reach all of them through the
        // child fragment manager.
        pager.setOffscreenPageLimit(3);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the indicator's highlighted page in step with the pager after a swipe or
                // setCurrentItem.
                pageIndicator.setCurrentPage(position);
            }
        });
        // Uses the child fragment manager so the chart fragments are children of this one.
        // rangeOffsetFor relies on getParentFragment returning this pager fragment.
        pager.setAdapter(adapter = new ChartsPagerAdapter(getChildFragmentManager()));
        return root;
    }

    /**
     * Reloads every chart fragment the child fragment manager currently holds, which starts one
     * new request per chart. It returns early when the fragment is not added, since the child
     * manager is only usable while attached.
     */
    public void refreshCharts() {
        if (!isAdded()) return;
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof AbstractTimeChartFragment)
                ((AbstractTimeChartFragment)fragment).loadData();
        }
    }

    /**
     * Maps an event type to the page that shows its chart and switches to that page. Positions
     * must match the order in getItem: for car mechanics 0 is fuel, 1 mileage and 2 accumulator;
     * for safety 0 is rapid acceleration, 1 emergency brakes and 2 speed. Both mileage quota
     * events go to page 1. An event type with no chart in the current category returns false and
     * leaves the pager as it was.
     */
    boolean selectPageForEvent(Event.Type eventType) {
        int position = -1;
        switch (groupType) {
            case SAFETY_AND_CAUTION:
                switch (eventType) {
                    case COURSE_RAPID_CHANGE: position = 0; break;
                    case EMERGENCY_BRAKE: position = 1; break;
                    case SPEED_EXCEEDING: position = 2; break;
                }
                break;
            case CAR_MECHANIC:
                switch (eventType) {
                    case MILEAGE_QUOTA_EXCEEDED_MULTIPLE: position = 1; break;
                    case MILEAGE_QUOTA_EXCEEDED_ONCE: position = 1; break;
                    case LOW_ACCUMULATOR_VOLTAGE: position = 2; break;
                    case LOW_FUEL: position = 0; break;
                }
                break;

        }
        if (position > -1) {
            pager.setCurrentItem(position);
            return true;
        } else return false;
    }

    @Override
    public void onAttach(Context context) {
    	super.onAttach(context);
    	// CAR_MECHANIC shows the car mechanic charts title. Any other value, null included, shows
    	// the safety title.
    	getActivity().setTitle(groupType == EventCategory.CAR_MECHANIC ?
    			R.string.car_mechanic_charts_title : R.string.safety_charts_title);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one restoreGroupType reads from the saved state.
        outState.putSerializable("group_type", groupType);
    }

    /**
     * FragmentPagerAdapter calls getItem only for a position that has no existing fragment and
     * otherwise reuses the fragment it has. The charts therefore take no constructor arguments and
     * reach their category through the parent.
     */
    private class ChartsPagerAdapter extends FragmentPagerAdapter {

        public ChartsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Also pushes the count into the page indicator as a side effect, so the indicator's
            // page total follows each time the pager asks. With the Pelephone provider the car
            // mechanic set has two pages, fuel and mileage, so the accumulator chart at position 2
            // is never built. Every other case has three pages.
            int size;
            switch (groupType) {
                case CAR_MECHANIC:
                    boolean isPelephone = getApp().getSettings().getProvider()== AppSettings.Provider.PELEPHONE;
                    if  (isPelephone)
                        size = 2;
                    else
                        size = 3;
                    break;
                case SAFETY_AND_CAUTION:
                default:
                    size = 3;
            }
            pageIndicator.setTotalPages(size);
            return size;
        }

        @Override
        public Fragment getItem(int position) {
            // A position outside the page range, or a category other than the two handled, throws
            // instead of returning null.
            Fragment fragment = null;
            switch (groupType) {
                case CAR_MECHANIC:
                    switch (position) {
                        case 0: fragment = new FuelConsumptionChart(); break;
                        case 1: fragment = new MileageChart(); break;
                        case 2: fragment = new AccumulatorVoltageChart(); break;
                        default: throw new UnsupportedOperationException("Position " + position + " is not related to any fragment");
                    }
                    break;
                case SAFETY_AND_CAUTION:
                    if (position == 0) fragment = new RapidAccelerationChart();
                    else if (position == 1) fragment = new EmergencyBreaksChart();
                    else if (position == 2) fragment = new SpeedExceedingChart();
                    else throw new UnsupportedOperationException("Position " + position + " is not related to any fragment");
                    break;
                default:
                    throw new UnsupportedOperationException("Position " + position + " is not related to any fragment");
            }
            return fragment;
        }
    }

    /**
     * Draws accumulator voltage over the window and shows an OK or failed status. It switches
     * between a low range (lines at 10.8, 11.6 and 12.7, axis from 9) and a high range (lines at
     * 22, 23 and 24, axis from 20), chosen by the lowest value on the chart.
     */
    public static class AccumulatorVoltageChart extends AbstractLinearChart {
        private ImageView statusIcon = null;
        private TextView statusText = null;
        /**
         * Result of the most recent status check in updateStatus.
         */
        private boolean accumulatorOk = true;
        /**
         * Which threshold set is drawn. It starts in the low range, which is what configureChart
         * draws first, and updateStatus redraws the lines only when this flips.
         */
        private boolean lowVoltageMode = true;
        private void updateThresholdLines(boolean lowVoltageMode) {
            // Clearing all annotations before adding the three lines means that switching ranges
            // never leaves the other range's lines behind.
            chartView.clearAnnotations();
            final float v1, v2, v3, min;
            if (lowVoltageMode) {
                v1 = 10.8f; v2 = 11.6f; v3 = 12.7f; min = 9.0f;
            } else {
                v1 = 22.0f; v2 = 23.0f; v3 = 24f; min = 20.0f;
            }
            chartView.addLineGridAnnotationAnnotation(0, v1, 0xfff4535c, 6);
            chartView.addLineGridAnnotationAnnotation(1, v2, 0xffffff00, 6);
            chartView.addLineGridAnnotationAnnotation(2, v3, 0xff79bd66, 6);
            chartView.setLinerAxisMinimum(min);
            // Only the threshold values and the axis minimum (shown as "0") get a label
            chartView.setLinearLabelRenderer(new ChartView.ILabelRendererWrapper() {
                @Override
                public boolean renderLabel(Canvas canvas, com.telerik.widget.chart.engine.elementTree.ChartNode label) {
                    try {
                        String text = ((com.telerik.widget.chart.engine.elementTree.ContentNode) label).getContent().toString();
                        ((com.telerik.widget.chart.engine.axes.AxisLabelModel)label).setContent(text + TextBundleManager.getInstance().getTextOrFallback(10004, ""));
                        double value = Float.parseFloat(text.replace(',','.').replaceAll("[^\\d\\.]", ""));
                        if (value==v1 || value==v2 || value==v3) return true;
                        else if (value == min) {
                            ((com.telerik.widget.chart.engine.axes.AxisLabelModel)label).setContent("0");
                            return true;
                        }
                        else return false;
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        }



        protected @Override int getLayoutId() {
            return R.layout.events_and_charts_acum_voltage;
        }

        protected @Override CharSequence[] getTips() {
        	TextBundleManager tbm = TextBundleManager.getInstance();
            return new CharSequence[] {
                    tbm.getOriginalText(5150),
                    tbm.getOriginalText(5151),
                    tbm.getOriginalText(5152),
                    tbm.getOriginalText(5153),
                    tbm.getOriginalText(5154),
        			tbm.getOriginalText(5570),
        			tbm.getOriginalText(5571)
            };
        }

        /**
         * Recomputes the status, the minimum and maximum labels and the threshold range from the
         * chart's current extremes. It runs once after the views are set up and again each time
         * the chart reports invalidated data. It is skipped when the fragment is not added,
         * because getString needs an attached fragment.
         */
        private void updateStatus() {
        	if (!isAdded()) return;
            // Low when the lowest value is under the red line of the range shown; with no data
            // the minimum is 0.
            float lowest = chartView.getMinimum();
            // Worked cases: a lowest value of 11.2 is tested against 10.8 and passes. A lowest
            // value of 21.5 is above 20, so it is tested against 22 and fails. A lowest value of 0
            // passes.
            accumulatorOk = lowest == 0 || lowest >= (lowest > 20 ? 22.0f : 10.8f);
            if (accumulatorOk) {
            	TextBundleManager.setTextViewText(statusText, R.string.car_mechanic_chart_accumulator_status_ok);
                statusIcon.setImageResource(R.drawable.ico_green_check);
            } else {
            	TextBundleManager.setTextViewText(statusText, R.string.car_mechanic_chart_accumulator_status_failed);
                statusIcon.setImageDrawable(null);
            }
            // The resource format is followed by the unit text. The same format is used for the
            // maximum on the right and the minimum on the left.
            String format = getString(R.string.car_mechanic_chart_accumulator_value_format) + " " +
                    TextBundleManager.getInstance().getTextOrFallback(10004, "");
            valueRight.setText(String.format(PelraNoApp.getInstance2().getAppConfig().getLocale(), format, chartView.getMaximum()));
            valueLeft.setText(String.format(PelraNoApp.getInstance2().getAppConfig().getLocale(), format, chartView.getMinimum()));
            // Switch the threshold lines between the low and the high voltage range
            if (chartView.getMinimum() > 20) {
                if (lowVoltageMode) {
                    lowVoltageMode = false;
                    updateThresholdLines(lowVoltageMode);
                }
            } else {
                if (!lowVoltageMode) {
                    lowVoltageMode = true;
                    updateThresholdLines(lowVoltageMode);
                }
            }

        }

        @Override
        protected void initViews(View root, Bundle savedInstanceState) {
            // Calls the base first so that chartView, valueLeft and valueRight exist before
            // updateStatus reads and writes them.
            super.initViews(root, savedInstanceState);
            statusIcon = (ImageView) root.findViewById(R.id.linear_time_chart_accum_voltage_status_icon);
            statusText = (TextView) root.findViewById(R.id.linear_time_chart_accum_voltage_status_text);
            chartView.setContentType(R.string.car_mechanic_chart_accumulator_title);
            chartView.setImageContentType(R.drawable.ico_gauge_type_accumulator);
            chartView.setSpoofingStrategy(AbstractPelephoneChart.SpoofingStrategy.AVERAGE);
            updateStatus();
        }

        @Override
        public void onDataInvalidated(ChartView view) {
            updateStatus();
        }

        @Override
        protected MeasurementType getMeasurementType() {
            return MeasurementType.ACCUMULATOR_VOLTAGE;
        }

        @Override
        protected ChartDataPoint[] onDataReceived(ChartData data) {
            ChartDataPoint[] points = super.onDataReceived(data);
            if (chartView!=null && !isDetached()) {
                ChartDataPoint[] chartPoints = points;
                if (points != null) {
                    List<ChartDataPoint> valids = new ArrayList<>(points.length);
                    for (ChartDataPoint point : points) {
                        if (point.getValue() > 0) valids.add(point);
                    }
                    chartPoints = valids.toArray(new ChartDataPoint[0]);
                }
                chartView.setData(chartPoints);
            }
            return points;
        }

        @Override
        protected void configureChart(ChartView view) {
            chartView.setShowGrid(false);
            // A major step of 0.1 puts a label at every tenth of a volt, which the label renderer
            // then thins down to the threshold values.
            chartView.setLinerAxisMajorStep(0.1d);
            updateThresholdLines(lowVoltageMode);
        }
    }

    /**
     * Bar chart of distance driven. Values are converted to kilometres before display, and the
     * summary shows the total and the average.
     */
    public static class MileageChart extends AbstractTimeBarsChartFragment {
        @Override
        protected int getLayoutId() {
            return R.layout.events_and_charts_mileage;
        }

        @Override
        protected CharSequence[] getTips() {
        	TextBundleManager tbm = TextBundleManager.getInstance();
            return new CharSequence[] {
                    tbm.getOriginalText(5164),
                    tbm.getOriginalText(5165),
                    tbm.getOriginalText(5162),
                    tbm.getOriginalText(5163),
                    tbm.getOriginalText(5166)
            };
        }

        @Override
        protected void initViews(View root, Bundle savedInstanceState) {
            super.initViews(root, savedInstanceState);
            // Looked up by the same id the base class used for timeBarsChart, so it is the same
            // view. The mileage title set on it below replaces the content type set on the next
            // lines.
            TimeBarsChart barsChart = (TimeBarsChart) root.findViewById(R.id.car_mechanic_chart_time_bar);
            // Fills the summary from whatever the chart holds now. The callback registered below
            // refreshes it each time the chart's data is invalidated.
            updateSummary(timeBarsChart.getPresentationType());
            timeBarsChart.setContentType(TextBundleManager.getInstance().getText2(getMeasurementType().titleResourceID));
            if (barsChart != null) {
            	barsChart.setContentType(TextBundleManager.getInstance().getText2(R.string.car_mechanic_chart_mileage_title));
                barsChart.setContentDrawable(R.drawable.ico_gauge_type_trip);
            }
            timeBarsChart.setOnActionCallback(new TimeBarsChart.OnActionPerformed() {
                @Override
                public void onButtonPressed(TimeBarsChart view, int button) {}

                @Override
                public void onDataInvalidated(TimeBarsChart view) {
                    updateSummary(view.getPresentationType());
                }

                @Override
                public void onTypeChanged(TimeBarsChart view, TimeBarsChart.PresentationType type, boolean isPredefined) {}
            });

            // Providers other than Pelephone get whole-number axis and bar labels. They also get
            // the kilometre text as the last axis label, but only when that text is not empty.
            if (getApp().getSettings().getProvider()!= AppSettings.Provider.PELEPHONE) {
                String axisLabel = TextBundleManager.getInstance().getText2(R.string.unit_type_KMILOMETER).toString();
                timeBarsChart.setLinerAxisLabelValueFormat("%.0f");
                timeBarsChart.setBarLabelFormat("%.0f");
                if (!TextUtils.isEmpty(axisLabel)) {
                    timeBarsChart.setAxisesLastLabel("" + axisLabel);
                }
            }
        }

        @Override
        protected MeasurementType getMeasurementType() {
            return MeasurementType.MILEAGE;
        }

        @Override
        protected ChartDataPoint[] onDataReceived(ChartData data) {
            if (data != null && data.getPoints() != null) {
                for (ChartDataPoint point : data.getPoints()) {
                    float val2 = UnitType.convertValue(point.getValue(), data.getUnit(), UnitType.KILOMETER);
                    point.setValue(val2);
                }
            }
            return super.onDataReceived(data);
        }

        @Override
        protected void updateSummary(TimeBarsChart.PresentationType type) {
            super.updateSummary(type);
            String format = getString(R.string.car_mechanic_chart_mileage_value_format);
            final float sum = timeBarsChart.getSum();
            String units = TextBundleManager.getInstance().getText2(R.string.unit_type_KMILOMETER).toString();
            topValue.setText(String.format(PelraNoApp.getInstance2().getAppConfig().getLocale(), format, sum, units));
            bottomRightValue.setText(String.format(PelraNoApp.getInstance2().getAppConfig().getLocale(), format, timeBarsChart.getAverage(), units));
            switch (type) {
                case DAYS_IN_WEEK:
                	TextBundleManager.setTextViewText(topDesc, R.string.car_mechanic_chart_mileage_desc_top_week);
                	TextBundleManager.setTextViewText(bottomRightDesc, R.string.car_mechanic_chart_mileage_desc_bottom_week);
                    bottomLeftDesc.setText(null);
                    bottomLeftValue.setText(null);
                    break;
                case WEEKS_IN_MONTH:
                	TextBundleManager.setTextViewText(topDesc, R.string.car_mechanic_chart_mileage_desc_top_month);
                    TextBundleManager.setTextViewText(bottomRightDesc, R.string.car_mechanic_chart_mileage_desc_bottom_month);
                    TextBundleManager.setTextViewText(bottomLeftDesc, R.string.car_mechanic_chart_mileage_desc_top_left_month);
                    bottomLeftValue.setText(String.format(PelraNoApp.getInstance2().getAppConfig().getLocale(), format, 12f * sum, units));
                    break;
            }
        }
    }

    /**
     * Bar chart of fuel consumption shown in the configured currency. It adds an info dialog and a
     * tip that is shown once, until a preference records that it was seen.
     */
    public static class FuelConsumptionChart extends AbstractTimeBarsChartFragment {
        private ImageButton editButton = null;
        private ImageButton infoButton = null;
        private TextView editText = null;
        /**
         * Preference key that records the one-time tip. Once it is true, this class never clears
         * it.
         */
        private String tipShownPreferenceKey = "fuelChartOneTimeTipShown";

        @Override
        protected int getLayoutId() {
            return R.layout.events_and_charts_charts_fuel_consumption;
        }

        @Override
        protected CharSequence[] getTips() {
        	TextBundleManager tbm = TextBundleManager.getInstance();
            return new CharSequence[] {
                    tbm.getOriginalText(5157),
                    tbm.getOriginalText(5158),
                    tbm.getOriginalText(5159),
                    tbm.getOriginalText(5160),
                    tbm.getOriginalText(5161),
        			tbm.getOriginalText(5572)
            };
        }

        @Override
        protected void initViews(View root, Bundle savedInstanceState) {
            super.initViews(root, savedInstanceState);
            editButton = (ImageButton) root.findViewById(R.id.car_mechanic_chart_fuel_price_edit_button);

            editText = (TextView) root.findViewById(R.id.car_mechanic_chart_fuel_price_edit_text);
            infoButton = (ImageButton) root.findViewById(R.id.car_mechanic_chart_fuel_btn_info);

            // Fills the summary now. The chart callback below refreshes it on every data
            // invalidation.
            updateSummary(timeBarsChart.getPresentationType());
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new CustomDialog.Builder()
                            .setMessage(TextBundleManager.getInstance().getText2(R.string.car_mechanic_chart_fuel_info_message))
                            .setPositiveButtonText(TextBundleManager.getInstance().getText2(R.string.car_mechanic_chart_fuel_info_btn))
                            .create(getContext())
                            .show();
                }
            });
            timeBarsChart.setContentType(TextBundleManager.getInstance().getText2(R.string.car_mechanic_chart_fuel_title));
            timeBarsChart.setOnActionCallback(new TimeBarsChart.OnActionPerformed() {
                @Override
                public void onButtonPressed(TimeBarsChart view, int button) {

                }

                @Override
                public void onDataInvalidated(TimeBarsChart view) {
                    updateSummary(view.getPresentationType());
                }

                @Override
                public void onTypeChanged(TimeBarsChart view, TimeBarsChart.PresentationType type, boolean isPredefined) {

                }
            });

            // Runs after the base createContentView has already placed the weekly tip, so on first
            // display this tip replaces it in the same view. The flag is saved right after
            // showing, and apply writes it in the background.
            boolean oneTimeTipShown = PelraNoApp.getInstance2()
                    .getDefaultPreferences()
                    .getBoolean(tipShownPreferenceKey, false);
            if (!oneTimeTipShown) {
                showTip(TextBundleManager.getInstance().getText2(R.string.car_mechanic_chart_fuel_tip_title),
                        TextBundleManager.getInstance().getText2(R.string.car_mechanic_chart_fuel_tip_message));
                PelraNoApp.getInstance2()
                        .getDefaultPreferences()
                        .edit()
                        .putBoolean(tipShownPreferenceKey, true)
                        .apply();
            }

            boolean isPelephone = getApp().getSettings().getProvider() == AppSettings.Provider.PELEPHONE;

            // Label format depends on provider and direction. Pelephone with a right-to-left
            // language puts the currency text in front of a one-decimal value, and Pelephone
            // left-to-right shows whole numbers. Other providers show one decimal and add the
            // currency as the last axis label when it is not empty. The currency text becomes part
            // of the format string itself.
            CharSequence axisLabel = getApp().getAppConfig().getCurrencyDisplay();
            String format =  "%.1f";
            if (isPelephone) {
                if (Language2.isRtl(getContext())) {
                    format =  axisLabel + "%.1f";
                } else {
                    format =  "%.0f";
                }
            }
            timeBarsChart.setLinerAxisLabelValueFormat(format);
            timeBarsChart.setBarLabelFormat(format);
            if (!isPelephone && !TextUtils.isEmpty(axisLabel)) {
                timeBarsChart.setAxisesLastLabel("" + axisLabel);
            }
        }

        @Override
        protected MeasurementType getMeasurementType() {
            return MeasurementType.FUEL_CONSUMPTION;
        }

        @Override
        protected void updateSummary(TimeBarsChart.PresentationType type) {
            super.updateSummary(type);
            final float sum = timeBarsChart.getSum();
            if (Language2.isRtl(getContext())) {
	            String format = getString(R.string.car_mechanic_chart_fuel_value_format_RTL);
	            topValue.setText(String.format(PelraNoApp.getInstance2().getAppConfig().getLocale(), format, PelraNoApp.getInstance2().getAppConfig ().getCurrencyDisplay(), sum));
	            bottomRightValue.setText(String.format(PelraNoApp.getInstance2().getAppConfig().getLocale(), format, PelraNoApp.getInstance2().getAppConfig ().getCurrencyDisplay(), timeBarsChart.getAverage()));
			} else {
				String format = getString(R.string.car_mechanic_chart_fuel_value_format);
	            topValue.setText(String.format(PelraNoApp.getInstance2().getAppConfig().getLocale(), format, sum, PelraNoApp.getInstance2().getAppConfig ().getCurrencyDisplay()));
	            bottomRightValue.setText(String.format(PelraNoApp.getInstance2().getAppConfig().getLocale(), format, timeBarsChart.getAverage(), PelraNoApp.getInstance2().getAppConfig ().getCurrencyDisplay()));
			}
            switch (type) {
                case DAYS_IN_WEEK:
                    TextBundleManager.setTextViewText(topDesc, R.string.car_mechanic_chart_fuel_desc_top_week);
                	TextBundleManager.setTextViewText(bottomRightDesc, R.string.car_mechanic_chart_fuel_desc_bottom_week);
                    bottomLeftDesc.setText(null);
                    bottomLeftValue.setText(null);
                    break;
                case WEEKS_IN_MONTH:
                	TextBundleManager.setTextViewText(topDesc, R.string.car_mechanic_chart_fuel_desc_top_month);
                	TextBundleManager.setTextViewText(bottomRightDesc, R.string.car_mechanic_chart_fuel_desc_bottom_month);
                	TextBundleManager.setTextViewText(bottomLeftDesc, R.string.car_mechanic_chart_fuel_desc_bottom_left_month);
    				 if (Language2.isRtl(getContext())) {
    						String mileageFormat = getString(R.string.car_mechanic_chart_fuel_value_format_RTL);
    						  bottomLeftValue.setText(String.format(PelraNoApp.getInstance2().getAppConfig().getLocale(), mileageFormat, PelraNoApp.getInstance2().getAppConfig ().getCurrencyDisplay(), 12f * sum));
    					} else {
    	    				 String mileageFormat = getString(R.string.car_mechanic_chart_fuel_value_format);
    	    				  bottomLeftValue.setText(String.format(PelraNoApp.getInstance2().getAppConfig().getLocale(), mileageFormat, 12f * sum, PelraNoApp.getInstance2().getAppConfig ().getCurrencyDisplay()));
    					}
                  break;
            }
        }
    }

    /**
     * Chart of emergency brake history over the data window, with a positive feedback notice when
     * the peak rounds to zero.
     */
    public static class EmergencyBreaksChart extends AbstractLinearChart {
        @Override
        protected CharSequence[] getTips() {
            return new CharSequence[] {
                    TextBundleManager.getInstance().getOriginalText(5156),
                    TextBundleManager.getInstance().getOriginalText(5155),
                    TextBundleManager.getInstance().getOriginalText(5167),
                    TextBundleManager.getInstance().getOriginalText(5168),
                    TextBundleManager.getInstance().getOriginalText(5171)
            };
        }

        /**
         * Right shows the chart maximum rounded to a whole number, and left shows the count
         * getValueCount returns for 0f and 1. The positive notification appears when the maximum
         * rounds to 0: 0.4 rounds to 0 and shows it, while 0.5 rounds to 1 and does not.
         */
        @Override
        public void onDataInvalidated(ChartView view) {
            String format = "%.0f";
            valueRight.setText(String.format(PelraNoApp.getInstance2().getAppConfig().getLocale(), format, chartView.getMaximum()));
            valueLeft.setText(String.valueOf(chartView.getValueCount(0f, 1)));
            if (Math.round(chartView.getMaximum())==0) {
                chartView.showNotification(R.drawable.ico_chart_positive_feedback, buildFeedbackMessage());
            }
        }

        /**
         * Builds a title span in the positive feedback title style and a message span in the
         * message style, joined by a space. Any failure, such as a detached fragment with no
         * activity, is logged, and the method returns empty text.
         */
        private CharSequence buildFeedbackMessage() {
            try {
                SpannableString title = new SpannableString(
                        TextBundleManager.getInstance()
                                .getText2(R.string.safety_chart_emergency_breaks_positive_feedback_p1));
                title.setSpan(
                        new CustomFontSpan(
                                getActivity().getAssets(),
                                FontManager.fromStyle(getContext(), R.style.PositiveFeedbackTitle)),
                        0, title.length(), 0);

                SpannableString format = new SpannableString(
                        TextBundleManager.getInstance()
                                .getText2(R.string.safety_chart_emergency_breaks_positive_feedback_p2));
                format.setSpan(
                        new CustomFontSpan(
                                getActivity().getAssets(),
                                FontManager.fromStyle(getContext(), R.style.PositiveFeedbackMessage)),
                        0, format.length(), 0);
                SpannableStringBuilder ssb = new SpannableStringBuilder(title).append(" ").append(format);
                return ssb;
            } catch (Exception e) {
                LogWriter.logExceptionTag(Level.SEVERE, "Unable to compose FeedbackNotification", e, "EmergencyBreaksChart");
                return "";
            }
        }

        @Override
        protected MeasurementType getMeasurementType() {
            return MeasurementType.EMERGENCY_BREAKS;
        }

        /**
         * Runs after initViews, so descRight and descLeft already exist. A major step of 1.0 keeps
         * the axis labels at whole numbers.
         */
        @Override
        protected void configureChart(ChartView view) {
            view.setPresentationType(R.string.safety_chart_presentation_title_30_days);
            view.setContentType(R.string.safety_chart_emergency_breaks_title);
            view.setImageContentType(R.drawable.ico_gauge_type_break);
            TextBundleManager.setTextViewText(descRight, R.string.safety_chart_emergency_breaks_desc_right);
            TextBundleManager.setTextViewText(descLeft, R.string.safety_chart_emergency_breaks_desc_left);
            view.setLinerAxisMajorStep(1.0);
        }
    }

    /**
     * Chart of rapid acceleration history. It uses the same value labels and the same
     * round-to-zero feedback rule as the emergency brakes chart.
     */
    public static class RapidAccelerationChart extends AbstractLinearChart {
        @Override
        protected CharSequence[] getTips() {
            return new CharSequence[] {
                    TextBundleManager.getInstance().getOriginalText(5172),
                    TextBundleManager.getInstance().getOriginalText(5173),
                    TextBundleManager.getInstance().getOriginalText(5174),
                    TextBundleManager.getInstance().getOriginalText(5175),
                    TextBundleManager.getInstance().getOriginalText(5176)
            };
        }

        /**
         * Right shows the maximum rounded with "%.0f". A maximum of 0.3 shows "0" and rounds to 0,
         * so the positive feedback notice is shown.
         */
        @Override
        public void onDataInvalidated(ChartView view) {
            String format = "%.0f";
            valueRight.setText(String.format(PelraNoApp.getInstance2().getAppConfig().getLocale(), format, chartView.getMaximum()));
            valueLeft.setText(String.valueOf(chartView.getValueCount(0f, 1)));
            if (Math.round(chartView.getMaximum())==0) {
                chartView.showNotification(R.drawable.ico_chart_positive_feedback, buildFeedbackMessage());
            }
        }

        /**
         * Uses the same two text resources and styles as the emergency brakes feedback. Failures
         * are logged under this file's tag, and the method returns empty text.
         */
        private CharSequence buildFeedbackMessage() {
            try {
                SpannableString title = new SpannableString(
                        TextBundleManager.getInstance()
                                .getText2(R.string.safety_chart_emergency_breaks_positive_feedback_p1));
                title.setSpan(
                        new CustomFontSpan(
                                getActivity().getAssets(),
                                FontManager.fromStyle(getContext(), R.style.PositiveFeedbackTitle)),
                        0, title.length(), 0);

                SpannableString format = new SpannableString(
                        TextBundleManager.getInstance()
                                .getText2(R.string.safety_chart_emergency_breaks_positive_feedback_p2));
                format.setSpan(
                        new CustomFontSpan(
                                getActivity().getAssets(),
                                FontManager.fromStyle(getContext(), R.style.PositiveFeedbackMessage)),
                        0, format.length(), 0);
                SpannableStringBuilder ssb = new SpannableStringBuilder(title).append(" ").append(format);
                return ssb;
            } catch (Exception e) {
                LogWriter.logExceptionTag(Level.SEVERE, "Unable to compose FeedbackNotification", e, "ChartsPagerFragment");
                return "";
            }
        }

        @Override
        protected MeasurementType getMeasurementType() {
            return MeasurementType.RAPID_ACCELERATION;
        }

        /**
         * Sets the header, icon and description texts once, before any data arrives. A
         * whole-number major step matches whole-number values.
         */
        @Override
        protected void configureChart(ChartView view) {
            view.setPresentationType(R.string.safety_chart_presentation_title_30_days);
            view.setContentType(R.string.safety_chart_acceleration_title);
            view.setImageContentType(R.drawable.ico_gauge_type_speed);
            view.setLinerAxisMajorStep(1.0);
            TextBundleManager.setTextViewText(descRight, R.string.safety_chart_acceleration_desc_right);
            TextBundleManager.setTextViewText(descLeft, R.string.safety_chart_acceleration_desc_left);
        }
    }

    /**
     * Shows the peak speed on the left from its own chart data, and a separate over-speed total on
     * the right from a second request.
     */
    public static class SpeedExceedingChart extends AbstractLinearChart {
        @Override
        protected CharSequence[] getTips() {
            TextBundleManager tbm = TextBundleManager.getInstance();
            return new CharSequence[] {
                    tbm.getOriginalText(5177),
                    tbm.getOriginalText(5178),
                    tbm.getOriginalText(5179),
                    tbm.getOriginalText(5180),
                    tbm.getOriginalText(5181)
            };
        }

        /**
         * Fetches over-speed history apart from the chart's own speed data and shows the sum of
         * its point values on the right. The start is now minus the category offset (29 days under
         * a safety pager), not a midnight. The third argument is a fixed 27 days, where loadData
         * passes one day.
         */
        private void requestSpeedExceedingData() {
            long now = System.currentTimeMillis(), range = 27l * 24l * DateUtils.HOUR_IN_MILLIS;

            new HistoryRequest(MeasurementType.OVERSPEED, now - rangeOffsetFor(SpeedExceedingChart.this), range, new TransactionCallback<RequestBody, ChartData>() {
                @Override
                public void onConnectionStart(AbstractAppTransaction<RequestBody, ChartData> transaction) {
                	// The right value reads N/A while the request runs, and it stays N/A if the
                	// request fails.
                	valueRight.setText(TextBundleManager.getInstance().getText2(R.string.safety_charts_value_NA));
                }

                @Override
                public void onConnectionError(AbstractAppTransaction<RequestBody, ChartData> transaction, ResponseError error, Exception ex) {
                	LogWriter.logCaller(java.util.logging.Level.WARNING, "Unable to update speed exceeding value, because of an server error: "
                			+ error, "ChartsPagerFragment" );
                }

                @Override
                public void onConnectionAborted(AbstractAppTransaction<RequestBody, ChartData> transaction) {

                }

                @Override
                public void onConnectionEnd(AbstractAppTransaction<RequestBody, ChartData> transaction) {
                    // A failure while reading or summing the response, such as a null response or
                    // a null points array, is logged and leaves the N/A text in place. Example:
                    // points of 2, 0 and 3 show "5".
                    try {
                        ChartData data = (ChartData) transaction.getResponse().getData();
                        float total = 0f;
                        for (ChartDataPoint point : data.getPoints()) total += point.getValue();
                        String format = "%.0f";
                        valueRight.setText(String.format(PelraNoApp.getInstance2().getAppConfig().getLocale(), format, total));
                    }
                    catch (Exception e) {
                    	LogWriter.logExceptionTag(java.util.logging.Level.WARNING,
                    			"Encouraged an error while trying to perform onConnectionEndLogic", e, "ChartsPagerFragment");
                    }
                }
            }).start2();
        }

        @Override
        protected MeasurementType getMeasurementType() {
            return MeasurementType.SPEED;
        }

        /**
         * Shows the chart maximum with the km/h unit text on the left, then starts a new
         * over-speed request. Each invalidation therefore issues one more network call.
         */
        @Override
        public void onDataInvalidated(ChartView view) {
            String format = getString(R.string.safety_chart_speed_value_format);
            valueLeft.setText(String.format(PelraNoApp.getInstance2().getAppConfig().getLocale(), format, chartView.getMaximum(),
            		TextBundleManager.getInstance().getText2(R.string.unit_type_KM_PER_HOUR)));
            requestSpeedExceedingData();
        }

        @Override
        protected void configureChart(ChartView view) {
            view.setPresentationType(R.string.safety_chart_presentation_title_30_days);
            view.setContentType(R.string.safety_chart_speed_title);
            view.setImageContentType(R.drawable.ico_gauge_type_speed);
            TextBundleManager.setTextViewText(descRight, R.string.safety_chart_speed_desc_right);
            TextBundleManager.setTextViewText(descLeft, R.string.safety_chart_speed_desc_left);
        }
    }

    /**
     * Base for single line charts: it wires the chart's action callbacks to the fragment and lets
     * each subclass set up titles and axes.
     */
    public abstract static class AbstractLinearChart extends AbstractLinearTimeChartFragment implements ChartView.OnActionPerformed {
        @Override
        protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The base call inflates the layout and runs initViews, so chartView and the
            // description views exist before this fragment registers as the chart's listener and
            // configureChart runs. Data arrives only later, through onViewCreated.
            View root = super.createContentView(inflater, container, savedInstanceState);
            chartView.setOnActionPerformed(this);
            configureChart(chartView);
            return root;
        }

        protected @Override int getLayoutId() {
            return R.layout.events_and_charts_linear_time_chart_base;
        }

        protected abstract void configureChart(ChartView view);
    }

    /**
     * Holds the line chart and its four summary text views for subclasses.
     */
    public abstract static class AbstractLinearTimeChartFragment extends AbstractTimeChartFragment {
        protected ChartView chartView = null;
        protected TextView valueRight = null;
        protected TextView valueLeft = null;
        protected TextView descLeft = null;
        protected TextView descRight = null;

        @Override
        protected void initViews(View root, Bundle savedInstanceState) {
            // Views are looked up by fixed ids, so every layout a subclass returns must contain
            // all of them.
            chartView = (ChartView) root.findViewById(R.id.linear_time_chart_view);
            valueRight = (TextView) root.findViewById(R.id.linear_time_chart_value_right);
            valueLeft = (TextView) root.findViewById(R.id.linear_time_chart_value_left);
            descLeft = (TextView) root.findViewById(R.id.linear_time_chart_desc_left);
            descRight = (TextView) root.findViewById(R.id.linear_time_chart_desc_right);
        }

        protected @Override boolean hasNoData(ChartData data) {
            return super.hasNoData(data);
        }

        @Override
        protected ChartDataPoint[] onDataReceived(ChartData data) {
            // Sets the chart data even when points is null, which is what no data yields. The step
            // is skipped when the view is missing or the fragment is detached.
            ChartDataPoint[] points = super.onDataReceived(data);
            if (chartView!=null && !isDetached()) {
                chartView.setData(points);
            }
            return points;
        }
    }

    /**
     * Base for bar charts with a status table of top and bottom value and description cells,
     * filled by subclasses in updateSummary.
     */
    public abstract static class AbstractTimeBarsChartFragment extends AbstractTimeChartFragment {
        protected TimeBarsChart timeBarsChart = null;
        protected TextView topValue = null;
        protected TextView topDesc = null;
        protected TextView bottomRightValue = null;
        protected TextView bottomRightDesc = null;
        protected TextView bottomLeftValue = null;
        protected TextView bottomLeftDesc = null;
        private TableLayout statusTable = null;

        @Override
        protected void initViews(View root, Bundle savedInstanceState) {
            timeBarsChart = (TimeBarsChart) root.findViewById(R.id.car_mechanic_chart_time_bar);
            topValue = (TextView) root.findViewById(R.id.car_mechanic_status_top_value);
            topDesc = (TextView) root.findViewById(R.id.car_mechanic_status_top_desc);
            bottomRightValue = (TextView) root.findViewById(R.id.car_mechanic_status_bottom_right_value);
            bottomRightDesc = (TextView) root.findViewById(R.id.car_mechanic_status_bottom_right_desc);
            bottomLeftValue = (TextView) root.findViewById(R.id.car_mechanic_status_bottom_left_value);
            bottomLeftDesc = (TextView) root.findViewById(R.id.car_mechanic_status_bottom_left_desc);
            statusTable = (TableLayout) root.findViewById(R.id.car_mechanic_status_table);
        }

        @Override
        protected ChartDataPoint[] onDataReceived(ChartData data) {
            // Unlike the linear base, this also requires the fragment to be added before it
            // touches the chart.
            ChartDataPoint[] points = super.onDataReceived(data);
            if (timeBarsChart!=null && isAdded() && !isDetached())
                timeBarsChart.setData(points);
            return points;
        }

        /**
         * Row 1 of the status table holds the bottom cells. Its middle divider is shown only for
         * the month view, where the bottom left cell has a value. Subclasses call this first, and
         * other presentation types leave the dividers as they were.
         */
        protected void updateSummary(TimeBarsChart.PresentationType type) {
            switch (type) {
                case DAYS_IN_WEEK:
                    ((TableRow)statusTable.getChildAt(1)).setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
                    break;
                case WEEKS_IN_MONTH:
                    ((TableRow)statusTable.getChildAt(1)).setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
                    break;
            }
        }
    }

    /**
     * Common frame for every chart page. It inflates a shell with loading, notification and tip
     * views, inflates the subclass layout into a stub and hands that layout to initViews.
     */
    private abstract static class AbstractChartFragment extends BaseFragment {
        /**
         * All three constants use the same logo and title resources, so the type picked does not
         * change what is drawn.
         */
        public enum NotificationType {
            INFO(R.drawable.ico_error_logo,   R.string.notification_error_title),
            ERROR(R.drawable.ico_error_logo,   R.string.notification_error_title),
            WARNING(R.drawable.ico_error_logo,  R.string.notification_error_title);

            final int logoResource, titleResource;
            NotificationType(int logoResource, int titleResource) {
                this.logoResource = logoResource;
                this.titleResource = titleResource;
            }
        }

        private View notificationView = null;
        private ImageView errorLogo = null;
        private TextView errorTitle = null;
        private TextView errorMessage = null;
        private View contentView = null;
        private ProgressBar progressBar = null;
        private ViewStub contentStub = null;
        protected TextView tipView;

        protected abstract int getLayoutId();
        protected abstract void initViews(View root, Bundle savedInstanceState);
        /**
         * Returning null or an empty array hides the tip line.
         */
        protected CharSequence[] getTips() {
            return null;
        }

        private void updateTip(TextView tipView) {
            CharSequence[] tips = getTips();
            if (tipView == null || tips == null || tips.length < 1)
                tipView.setVisibility(View.GONE);
            else {
                tipView.setVisibility(View.VISIBLE);
                // The shown tip changes once a week
                int week = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
                // Example: in week 23 with five tips, 23 % 5 = 3, so the fourth tip is shown for
                // that whole week.
                week %= tips.length;
                showTip(TextBundleManager.getInstance().getText2(R.string.tip), tips[week]);
            }
        }

        @Override
        protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.events_and_charts_abstract_chart, null);
            contentView = root.findViewById(R.id.event_and_charts_abstract_chart_content);
            progressBar = (ProgressBar) root.findViewById(R.id.event_and_charts_abstract_chart_pbar_loading);
            // Called only after both views it toggles have been looked up.
            setLoading(false);
            notificationView = root.findViewById(R.id.event_and_charts_notification);
            notificationView.setVisibility(View.GONE);

            errorLogo = (ImageView) root.findViewById(R.id.notification_error_logo);
            errorTitle = (TextView) root.findViewById(R.id.notification_error_title);
            errorMessage = (TextView) root.findViewById(R.id.notification_error_message);

            contentStub = (ViewStub) root.findViewById(R.id.event_and_charts_abstract_chart_stub);
            contentStub.setInflatedId(R.id.event_and_charts_abstract_chart_stub_content);
            contentStub.setLayoutInflater(inflater);
            contentStub.setLayoutResource(getLayoutId());
            // The tip view is set before the stub is inflated and initViews runs, so subclasses
            // may call showTip from initViews and overwrite the weekly tip.
            tipView = (TextView) root.findViewById(R.id.event_and_charts_abstract_chart_tip);
            updateTip(tipView);
            // This local holds the inflated subclass layout. The field of the same name stays the
            // shell's content container, which showContent and the notification methods toggle.
            View contentView = contentStub.inflate();
            initViews(contentView, savedInstanceState);
            return root;
        }

        /**
         * Hides any notification left from an earlier no-data or error response before data is
         * shown.
         */
        protected void showContent() {
            notificationView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }

        protected void setLoading(boolean loading) {
            contentView.setVisibility(loading?View.VISIBLE:View.GONE);
            progressBar.setVisibility(loading?View.GONE:View.VISIBLE);
        }

        /**
         * Puts the header in the bold main text style and the body in the regular main text style,
         * joined by a space. A null part becomes empty. It needs a context, so it only works while
         * the fragment is attached.
         */
        protected void showTip(CharSequence header, CharSequence format) {
            FontManager hFontManager = FontManager.fromStyle(getContext(), R.style.MainText);
            hFontManager.setTypefaceStyle(Typeface.BOLD);
            FontManager fFontManager = FontManager.fromStyle(getContext(), R.style.MainText);

            SpannableString header_ss = new SpannableString(header==null?"":header);
            header_ss.setSpan(
                    new CustomFontSpan(getContext().getAssets(), hFontManager),
                    0, header_ss.length(), 0);

            SpannableString format_ss = new SpannableString(format==null?"":format);
            format_ss.setSpan(
                    new CustomFontSpan(getContext().getAssets(), fFontManager),
                    0, format_ss.length(), 0);
            SpannableStringBuilder ssb = new SpannableStringBuilder(header_ss).append(" ").append(format_ss);
            tipView.setText(ssb);
        }

        /**
         * Shows the notification panel in place of both the content and the progress bar. A
         * failure, for example when the views are gone, is logged instead of thrown.
         */
        protected void showErrorNotification(Drawable logo, CharSequence title, CharSequence message) {
            try {

                errorLogo.setImageDrawable(logo);
                errorMessage.setText(message);
                errorTitle.setText(title);
                notificationView.setVisibility(View.VISIBLE);
                contentView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            } catch (Exception e) {
                LogWriter.logExceptionTag(Level.WARNING, "Unable to show notification", e, "ChartsPagerFragment");
            }
        }

        protected void showNotification(NotificationType type, CharSequence message) {
            // Maps the type to its logo and title resources. It needs an attached fragment for
            // getResources and getText.
            showErrorNotification(getResources().getDrawable(type.logoResource), getText(type.titleResource), message);
        }
    }

    /**
     * Adds loading of history data for a measurement type over a window that ends at the next
     * midnight.
     */
    private abstract static class AbstractTimeChartFragment extends AbstractChartFragment {

        protected boolean hasNoData(ChartData data) {
            // True for a null response, a null points array or an empty one.
            return data == null || data.getPoints() == null || data.getPoints().length < 1;
        }

        @Override
        public void onViewCreated(View root, Bundle savedInstanceState) {
            super.onViewCreated(root, savedInstanceState);
            // Starts a request each time the view is created, including when the pager rebuilds a
            // page's view.
            loadData();
        }

        /**
         * The window ends at the next local midnight and spans the category offset. If it is 15:30
         * today, the end is 00:00 tomorrow; with the 29-day safety offset, the start is 00:00
         * twenty-eight days before today, so today is the last of 29 whole days. A day's length is
         * passed as the third argument.
         */
        public void loadData() {
            long dayMillis = DateUtils.DAY_IN_MILLIS;
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long end = calendar.getTimeInMillis(), start = end - rangeOffsetFor(this);
            requestChartData(getMeasurementType(), start, dayMillis);
        }

        /**
         * A connection error goes through onDataReceived(null) and so shows the no-data
         * notification. An aborted request leaves the view unchanged.
         */
        protected void requestChartData(final MeasurementType measurementType, final long start, final long range) {
            new HistoryRequest(measurementType, start, range, new TransactionCallback<RequestBody, ChartData>() {
                @Override
                public void onConnectionStart(AbstractAppTransaction<RequestBody, ChartData> transaction) {
                }

                @Override
                public void onConnectionError(AbstractAppTransaction<RequestBody, ChartData> transaction, ResponseError error, Exception ex) {
                    onDataReceived(null);
                }

                @Override
                public void onConnectionAborted(AbstractAppTransaction<RequestBody, ChartData> transaction) {

                }

                @Override
                public void onConnectionEnd(AbstractAppTransaction<RequestBody, ChartData> transaction) {
                    try {
                        // Only status 1 is accepted; any other status is treated as no data.
                        // Exceptions while handling the response are logged and handled as no
                        // data.
                        if (transaction.getResponse().getStatus() == 1)
                            onDataReceived((ChartData) transaction.getResponse().getData());
                        else
                            onDataReceived(null);
                    }
                    catch (Exception e) {
                    	LogWriter.logExceptionTag(java.util.logging.Level.WARNING,
                    			"Encouraged an error while trying to perform onConnectionEndLogic", e, "AbstractTimeChartFragment");
                    	onDataReceived(null);
                    }
                }
            }).start2();
        }

        protected abstract MeasurementType getMeasurementType();

        /**
         * For no data, shows the ERROR notification with the no-data text and returns null.
         * Otherwise it reveals the content and returns the points; subclasses call this first and
         * then push the result into their chart. View errors, such as after the fragment has lost
         * its views, are logged, and the points are still returned.
         */
        protected ChartDataPoint[] onDataReceived(ChartData data) {

            try {
            	if (hasNoData(data)) {
            		showNotification(NotificationType.ERROR,
            				TextBundleManager.getInstance().getText2(R.string.chart_no_data));
            		return null;
            	}
                showContent();
                setLoading(true);
            } catch (Exception e) {
            	LogWriter.logExceptionTag(java.util.logging.Level.WARNING, "My caused of detached fragment", e, "AbstractTimeChartFragment");
            }
            return data==null?null:data.getPoints();
        }
    }
}
