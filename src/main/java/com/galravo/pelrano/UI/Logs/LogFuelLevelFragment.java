/*
 * Builds a bar chart of twenty random values spaced one minute apart, on a fixed vertical scale
 * from 0 to 80 with grid lines every 10. createContentView configures the series bindings and
 * axes, takes its data from generateMockDataSet, and returns the chart as the fragment's content.
 * Each call creates a new chart and a new data set.
 */
package com.galravo.pelrano.UI.Logs;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telerik.widget.chart.engine.axes.common.AxisLabelFitMode;
import com.telerik.widget.chart.engine.databinding.PropertyNameDataPointBinding;
import com.telerik.widget.chart.visualization.cartesianChart.RadCartesianChartView;
import com.telerik.widget.chart.visualization.cartesianChart.axes.CategoricalAxis;
import com.telerik.widget.chart.visualization.cartesianChart.axes.LinearAxis;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.BarSeries;
import com.galravo.pelrano.Model.BaseDataPoint;
import activity.BaseFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class LogFuelLevelFragment extends BaseFragment {

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;

        // The chart uses the container's context, so container must not be null.
        RadCartesianChartView chartView = new RadCartesianChartView(container.getContext());

        BarSeries areaSeries = new BarSeries();

        // The names must match BaseDataPoint's properties, because the series looks values up by
        // name.
        areaSeries.setCategoryBinding(new PropertyNameDataPointBinding("Date"));
        areaSeries.setValueBinding(new PropertyNameDataPointBinding("Result"));
        // Only the stroke colour is set here; no stroke width is given, unlike the spline charts.
        areaSeries.setStrokeColor(Color.BLUE);

        List<BaseDataPoint> dataSet = LogFuelLevelFragment.generateMockDataSet();
        areaSeries.setData(dataSet);

        chartView.getSeries().add(areaSeries);

        CategoricalAxis horizontalAxis  = new CategoricalAxis();
        horizontalAxis.setLabelFitMode(AxisLabelFitMode.MULTI_LINE);

        chartView.setHorizontalAxis(horizontalAxis);

        LinearAxis verticalAxis = new LinearAxis();
        // nextInt(70) yields 0 to 69, so every bar stays under the 80 maximum.
        verticalAxis.setMinimum(0.0d);
        verticalAxis.setMajorStep(10.0d);
        verticalAxis.setMaximum(80.0d);

        chartView.setVerticalAxis(verticalAxis);

        view = chartView;


        return view;
    }

    private static List<BaseDataPoint> generateMockDataSet(){
        List<BaseDataPoint> data = new ArrayList<BaseDataPoint>();
        // The time seed makes each generated set differ.
        Random random = new Random(System.currentTimeMillis());
        Date date = new Date();
        for(int i = 0; i < 20; i++){
            // The offsets are whole minutes from now, so the twenty categories span 19 minutes.
            BaseDataPoint point = new BaseDataPoint(new Date(date.getTime() + i * 60 * 1000L),
                    random.nextInt(70));

            data.add(point);
        }

        return data;
    }
}
