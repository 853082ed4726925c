/*
 * A sandbox screen that exercises the app's custom widgets: a framed image with switchable
 * decorator, scale type and camera photo, a time-bars chart, gauges, a toggle gauge and a knob. It
 * also shows an HTML text with clickable links, a custom font and a Street View panorama. Each
 * button cycles or reloads one widget using state kept in this activity's fields.
 */
package com.galravo.pelrano.UI;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.pelephone.car_obd.R;
import com.galravo.pelrano.Model.Measurement;
import com.galravo.pelrano.Model.MeasurementType;
import com.galravo.pelrano.Model.UnitType;
import com.galravo.pelrano.UI.CustomComponents.BasicGaugeContainer;
import com.galravo.pelrano.UI.CustomComponents.FramedImageView;
import com.galravo.pelrano.UI.CustomComponents.Gauge;
import com.galravo.pelrano.UI.CustomComponents.GaugeKnob;
import com.galravo.pelrano.UI.CustomComponents.GaugeToggleContainer;
import com.galravo.pelrano.UI.CustomComponents.TimeBarsChart;
import logging.HtmlCompat;

import java.util.List;

public class TestActivity extends AppCompatActivity implements OnStreetViewPanoramaReadyCallback {

    GaugeKnob gaugeKnob = null;
    private StreetViewPanoramaFragment streetViewFragment = null;
    private TimeBarsChart timeBarsChart = null;
    private BasicGaugeContainer gaugeContainer = null;
    private Gauge gauge = null;
    private int cameraRequestCode = 100;
    /**
     * Holds the drawable currently applied to the framed image, so OnChangeDecorator knows which
     * of the two to swap to.
     */
    private int decoratorLayer = R.drawable.car_icon_container_bordered_round;
    /**
     * Starts at -1 so that the first press selects index 0.
     */
    int scaleTypeIndex = -1;

    public void OnChangeDecorator(View view) {
        // Alternates between the two decorator drawables; any other value matches no case and
        // leaves the image unchanged.
        switch (decoratorLayer) {
            case R.drawable.car_icon_container_bordered_round:
                ((FramedImageView) findViewById(R.id.framedImage)).setDecoratorLayer(R.drawable.car_icon_container_box);
                decoratorLayer = R.drawable.car_icon_container_box;
                break;
            case R.drawable.car_icon_container_box:
                ((FramedImageView) findViewById(R.id.framedImage)).setDecoratorLayer(R.drawable.car_icon_container_bordered_round);
                decoratorLayer = R.drawable.car_icon_container_bordered_round;
                break;
        }
    }

    public void OnChangeScaleStyle(View v) {
        // Cycles through every ImageView.ScaleType; with eight values, index 7 wraps to (7 + 1) %
        // 8 = 0.
        scaleTypeIndex = (scaleTypeIndex + 1) % ImageView.ScaleType.values().length;
        ((FramedImageView) findViewById(R.id.framedImage)).setScaleType(ImageView.ScaleType.values()[scaleTypeIndex]);
    }

    public void OnLoadPicture(View view) {
        ((FramedImageView) findViewById(R.id.framedImage)).setScaleType(ImageView.ScaleType.CENTER_CROP);

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        int cameraPermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // Without camera permission this press only requests it, and the camera opens on a later
        // press once the permission has been granted.
        if(cameraPermissionCheck != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        } else {
            // The capture intent starts only when some app can handle it; otherwise the press does
            // nothing.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(takePictureIntent, cameraRequestCode);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if(requestCode == cameraRequestCode && resultCode == RESULT_OK) {
            // A capture intent sent without an output URI returns a small thumbnail Bitmap under
            // the "data" extra, which is shown center-cropped.
            Bitmap photo = (Bitmap) data.getExtras().get("data");

            FramedImageView view = (FramedImageView)findViewById(R.id.framedImage);
            view.setImageBitmap(photo);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        TextView linkTestText = (TextView)findViewById(R.id.link_test_text);
        // The HTML is turned into spans, and together with LinkMovementMethod below this makes its
        // web and tel: anchors tappable.
        linkTestText.setText(HtmlCompat.getImpl().toSpanned("נשמח לעזור לך לסיים את ההתקנה דרך <a href=\"http://www.carrier.example//digital/3G/Corporate/digital/support/customerservice/chat_live/.aspx\">צ'אט</a> או במוקד השרות ב <a href=\"tel:*555\">*555</a> ללקוחות אקמה או <a href=\"tel:1800000000\">1-800-000-000</a> ללקוחות חברות אחרות.", 0));

        linkTestText.setMovementMethod(LinkMovementMethod.getInstance());

        timeBarsChart = (TimeBarsChart) findViewById(R.id.time_chart);
        findViewById(R.id.time_bar_chart_change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the chart between its linear and percent axis presentations on each click.
                timeBarsChart.setLinearAxisPresentation(!timeBarsChart.isLinearPresentationInPercent());
            }
        });

        gauge = (Gauge) findViewById(R.id.gauge);
        gauge.setConfig(com.galravo.pelrano.Model.GaugeManager.getInstance().getConfiguration(MeasurementType.HYBRID_BATTERY_PACK_LIFE));

        final List<MeasurementType> gauges =
                com.galravo.pelrano.Model.GaugeManager.getInstance().getGauges(com.galravo.pelrano.Model.GaugeManager.GaugeMeasurementContentSet.FULL);

        // A one-element array lets the click listener below update the index, because a captured
        // local must be effectively final.
        final int gaugeIndex[] =  { 0 };

        gaugeContainer = (BasicGaugeContainer) findViewById(R.id.gauge_container);
        gaugeContainer.setConfig(com.galravo.pelrano.Model.GaugeManager.getInstance().getConfiguration(MeasurementType.DATA));
        findViewById(R.id.gauge_switch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advances through the FULL gauge set and wraps to the first after the last. The
                // value is then cleared so the previous measurement does not show on the new
                // gauge's scale.
                gaugeIndex[0] = (gaugeIndex[0] + 1) % gauges.size();
                gaugeContainer.setConfig(com.galravo.pelrano.Model.GaugeManager.getInstance().getConfiguration(gauges.get(gaugeIndex[0])));
                gaugeContainer.setValue(null);
            }
        });

        GaugeToggleContainer gaugeToggleContainer = (GaugeToggleContainer)findViewById(R.id.gauge_toggle);
        gaugeToggleContainer.setConfig(com.galravo.pelrano.Model.GaugeManager.getInstance().getConfiguration(MeasurementType.ENGINE_STATUS));

        // The toggle gauge is given an engine-status measurement with no value, which tests its
        // empty state.
        Measurement eng = new Measurement(MeasurementType.ENGINE_STATUS, UnitType.NDEF);
        eng.setValue(null);
        gaugeToggleContainer.setMeasurement(eng);

        Typeface font = Typeface.createFromAsset(this.getAssets(), "fonts/Assistant-Light.ttf");
        ((TextView) findViewById(R.id.test_text)).setTypeface(font);

        streetViewFragment = (StreetViewPanoramaFragment) getFragmentManager().findFragmentById(R.id.street_view);
        // The panorama loads asynchronously, and setup continues in onStreetViewPanoramaReady.
        streetViewFragment.getStreetViewPanoramaAsync(this);

        gaugeKnob = (GaugeKnob) findViewById(R.id.pCnob);
        gaugeKnob.setMeasurement(MeasurementType.SPEED);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama) {
        // Places the panorama at a fixed coordinate, then turns the camera to bearing 90 (east)
        // over a 2000 ms animation.
        LatLng home = new LatLng(31.2416908, 34.7922496);
        streetViewPanorama.setPosition(home);

        StreetViewPanoramaCamera.Builder builder = new StreetViewPanoramaCamera.Builder();
        builder.bearing(90);

        streetViewPanorama.animateTo(builder.build(), 2000);
    }
}
