package com.galravo.pelrano.UI.Logs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.galravo.pelrano.AppTestBase;
import com.google.android.material.tabs.TabLayout;
import com.pelephone.car_obd.R;
import com.telerik.widget.chart.visualization.cartesianChart.RadCartesianChartView;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.SplineAreaSeries;

import com.galravo.pelrano.Model.BaseDataPoint;
import com.telerik.widget.chart.engine.dataPoints.CategoricalDataPoint;

import java.util.List;

import org.junit.Test;

/** The Log screen that nothing links, opened by its explicit intent. */
public class LogsActivityTest extends AppTestBase {

    @Test
    public void logsShowTheEngineRpmChartFirstOfThreeTabs() throws Exception {
        Activity home = loggedInAs("0501234567");
        AppCompatActivity logs = (AppCompatActivity) phone.follow(new Intent(home, LogsActivity.class));
        TabLayout tabs = logs.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Engine RPM", tabs.getTabAt(0).getText().toString());
        assertEquals("Fuel level", tabs.getTabAt(2).getText().toString());

        ViewPager pager = logs.findViewById(R.id.container);
        RadCartesianChartView chart = (RadCartesianChartView) logs.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals(0, pager.getCurrentItem());
        SplineAreaSeries rpm = (SplineAreaSeries) chart.getSeries().get(0);
        List<?> points = rpm.model().dataPoints();
        assertEquals(20, points.size());
        int i = 0;
        for (Object item : rpm.getData()) { // the chart reads Date and Result by name
            BaseDataPoint data = (BaseDataPoint) item;
            CategoricalDataPoint point = (CategoricalDataPoint) points.get(i++);
            assertEquals(data.getResult(), point.getValue(), 0);
            assertEquals(data.getDate(), point.getCategory());
        }
    }
}
