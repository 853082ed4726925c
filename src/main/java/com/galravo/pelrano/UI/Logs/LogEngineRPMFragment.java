/*
 * Builds a chart that plots twenty random values as a blue spline area against one-minute time
 * steps, on a fixed vertical scale from 0 to 10. createContentView creates the chart and binds the
 * series to each data point's "Date" and "Result" properties. It fills the series from
 * generateMockDataSet and returns the chart as the fragment's content. Each call builds a new
 * chart with new data, so nothing is shared between calls.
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
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.SplineAreaSeries;
import com.galravo.pelrano.Model.BaseDataPoint;
import activity.BaseFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class LogEngineRPMFragment extends BaseFragment {

    private RadCartesianChartView chartView = null;
    public LogEngineRPMFragment() {
        super();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;

            // The chart takes the container's context, so container must not be null here.
            RadCartesianChartView chartView = new RadCartesianChartView(container.getContext());

            SplineAreaSeries areaSeries = new SplineAreaSeries();

            // The series reads each point's category and value by these property names, so they
            // must match the properties that BaseDataPoint exposes.
            areaSeries.setCategoryBinding(new PropertyNameDataPointBinding("Date"));
            areaSeries.setValueBinding(new PropertyNameDataPointBinding("Result"));
            areaSeries.setStrokeColor(Color.BLUE);
            // Converts 2 dp into the pixel width of the line for the current screen density.
            areaSeries.setStrokeWidth(Util.getDimen(TypedValue.COMPLEX_UNIT_DIP, 2));

            List<BaseDataPoint> dataSet = LogEngineRPMFragment.generateMockDataSet();
            areaSeries.setData(dataSet);

            chartView.getSeries().add(areaSeries);

            CategoricalAxis horizontalAxis  = new CategoricalAxis();
            horizontalAxis.setLabelFitMode(AxisLabelFitMode.MULTI_LINE);

            chartView.setHorizontalAxis(horizontalAxis);

            LinearAxis verticalAxis = new LinearAxis();
            // Generated values come from nextInt(9), so they range from 0 to 8 and always fit this
            // 0–10 scale with one grid line per unit.
            verticalAxis.setMinimum(0.0d);
            verticalAxis.setMajorStep(1.0d);
            verticalAxis.setMaximum(10.0d);

            chartView.setVerticalAxis(verticalAxis);

            view = chartView;

        return view;
    }

    private static List<BaseDataPoint> generateMockDataSet(){
        List<BaseDataPoint> data = new ArrayList<BaseDataPoint>();
        // Seeding with the current time gives a different sequence on each call.
        Random random = new Random(System.currentTimeMillis());
        Date date = new Date();
        for(int i = 0; i < 20; i++){
            // Point i is stamped i minutes after now; for example, i = 3 gives now + 180000 ms,
            // and the 1000L factor makes the product a long.
            BaseDataPoint point = new BaseDataPoint(new Date(date.getTime() + i * 60 * 1000L),
                    random.nextInt(9));

            data.add(point);
        }

        return data;
    }
}
