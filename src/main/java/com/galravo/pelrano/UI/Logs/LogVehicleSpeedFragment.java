/*
 * Builds a spline-area chart of twenty random values one minute apart, drawn with spherical
 * markers at each data point, on a fixed 0–220 vertical scale. createContentView sets the
 * "Date"/"Result" bindings, line colour and width, takes its data from generateMockDataSet, and
 * returns the chart as the fragment's content. Each call makes a new chart and a new data set, so
 * no state is kept between views.
 */
package com.galravo.pelrano.UI.Logs;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telerik.android.common.Util;
import com.telerik.widget.chart.engine.axes.common.AxisLabelFitMode;
import com.telerik.widget.chart.engine.databinding.PropertyNameDataPointBinding;
import com.telerik.widget.chart.visualization.cartesianChart.RadCartesianChartView;
import com.telerik.widget.chart.visualization.cartesianChart.axes.CategoricalAxis;
import com.telerik.widget.chart.visualization.cartesianChart.axes.LinearAxis;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.SphericalDataPointIndicatorRenderer;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.SplineAreaSeries;
import com.galravo.pelrano.Model.BaseDataPoint;
import activity.BaseFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class LogVehicleSpeedFragment extends BaseFragment {

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;

        // The container's context is used, so container must be non-null.
        RadCartesianChartView chartView = new RadCartesianChartView(container.getContext());

        SplineAreaSeries areaSeries = new SplineAreaSeries();

        // These strings are property names that the series reads from each BaseDataPoint, so they
        // must match them exactly.
        areaSeries.setCategoryBinding(new PropertyNameDataPointBinding("Date"));
        areaSeries.setValueBinding(new PropertyNameDataPointBinding("Result"));
        areaSeries.setStrokeColor(Color.BLUE);
        // A 2 dp line width, converted to pixels for the device density.
        areaSeries.setStrokeWidth(Util.getDimen(TypedValue.COMPLEX_UNIT_DIP, 2));

        List<BaseDataPoint> dataSet = LogVehicleSpeedFragment.generateMockDataSet();
        areaSeries.setData(dataSet);

        // Using other data point indicator type - SphericalDataPointIndicatorRenderer
        areaSeries.setDataPointIndicatorRenderer(new SphericalDataPointIndicatorRenderer(areaSeries));

        // The series is fully configured, with data and indicator renderer, before it is added to
        // the chart.
        chartView.getSeries().add(areaSeries);

        CategoricalAxis horizontalAxis  = new CategoricalAxis();
        horizontalAxis.setLabelFitMode(AxisLabelFitMode.MULTI_LINE);

        chartView.setHorizontalAxis(horizontalAxis);

        LinearAxis verticalAxis = new LinearAxis();
        // Values from nextInt(160) range from 0 to 159; with a 220 maximum and a step of 20, the
        // axis has eleven intervals.
        verticalAxis.setMinimum(0.0d);
        verticalAxis.setMajorStep(20.0d);
        verticalAxis.setMaximum(220.0d);

        chartView.setVerticalAxis(verticalAxis);

        view = chartView;

        return view;
    }

    private static List<BaseDataPoint> generateMockDataSet(){
        List<BaseDataPoint> data = new ArrayList<BaseDataPoint>();
        // The current-time seed gives new values on each call.
        Random random = new Random(System.currentTimeMillis());
        Date date = new Date();
        for(int i = 0; i < 20; i++){
            // Each point lies i minutes after the current time; the long factor keeps the
            // millisecond arithmetic in long.
            BaseDataPoint point = new BaseDataPoint(new Date(date.getTime() + i * 60 * 1000L),
                    random.nextInt(160));

            data.add(point);
        }

        return data;
    }
}
