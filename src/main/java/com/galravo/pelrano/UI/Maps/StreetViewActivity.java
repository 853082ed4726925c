package com.galravo.pelrano.UI.Maps;

import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PatternMatcher;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.pelephone.car_obd.R;
import com.galravo.pelrano.PelraNoApp;

import logging.LogFormatUtils;
import logging.LogWriter;

import java.net.InetAddress;
import java.util.List;
import java.util.logging.Level;

public class StreetViewActivity extends AppCompatActivity {
    private StreetViewPanoramaView panoramaView;
    private ProgressBar loadingProgress;
    /**
     * Stays null when the intent carries no data URI.
     */
    private LatLng location = null;

    /**
     * Simple glob matched against the whole data string. Each .* matches any run of characters,
     * slashes included, so it checks only the prefix and that another slash follows.
     */
    private static final PatternMatcher locationPattern = new PatternMatcher("location://latlon/.*/.*", PatternMatcher.PATTERN_SIMPLE_GLOB);

    /**
     * Resets the camera to level, unzoomed and facing north. It then asks for the panorama nearest
     * to location within an 800 meter radius.
     */
    private void showPanorama(final StreetViewPanorama panorama, final LatLng location) {
        if (panorama == null) {
            return;
        }

        StreetViewPanoramaCamera.Builder camera = new StreetViewPanoramaCamera.Builder(panorama.getPanoramaCamera());
        camera.tilt(0);
        camera.zoom(0);
        camera.bearing(0);

        panorama.setOnStreetViewPanoramaChangeListener(new StreetViewPanorama.OnStreetViewPanoramaChangeListener() {
            @Override
            public void onStreetViewPanoramaChange(StreetViewPanoramaLocation streetViewPanoramaLocation) {
                // A null panorama location means no imagery was found within the search radius.
                if (streetViewPanoramaLocation == null) {
                    try {
                        PelraNoApp.getInstance2().createInflaterBuilder(StreetViewActivity.this)
                                .setMessageResId(R.string.street_view_panorama_is_unavailable)
                                .setPositiveButtonResId(R.string.ok)
                                .setClickListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        StreetViewActivity.this.finish();
                                    }
                                })
                                .setCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dialog.dismiss();
                                        StreetViewActivity.this.finish();
                                    }
                                })
                                .create(StreetViewActivity.this).show();
                    } catch (WindowManager.BadTokenException e) {
                        // Showing a dialog after the activity's window is gone throws
                        // BadTokenException, so the error is logged instead.
                        LogWriter.logExceptionTag(Level.SEVERE, "Wont show 'No street view available' dialog case the activity is already dismissed", e, "StreetViewActivity");
                    }
                }
            }
        });

        // A duration of 0 applies the camera change at once, without animation.
        panorama.animateTo(camera.build(), 0);
        panorama.setStreetNamesEnabled(true);
        panorama.setPosition(location, 800);
    }

    public static Uri buildLocationUri(double lat, double lon){
        return new Uri.Builder()
                .scheme("location")
                .authority("latlon")
                .appendPath(String.valueOf(lat))
                .appendPath(String.valueOf(lon))
                .build();
    }

    public static String getViewAction(){
        // The action is the app's resource package name plus ".VIEW"; R.string.ok serves only to
        // look up that package name.
        return PelraNoApp.getInstance().getResources().getResourcePackageName(R.string.ok) + ".VIEW";
    }

    /**
     * The ready callback passes the location parsed in onCreate to showPanorama.
     */
    private void loadPanorama() {
        panoramaView.getStreetViewPanoramaAsync(new OnStreetViewPanoramaReadyCallback() {
            @Override
            public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama) {
                showPanorama(streetViewPanorama, location);
            }
        });
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Checks only that some network is active, not that it reaches the internet;
        // isInternetReachable covers that part.
        return activeNetworkInfo != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String action = getIntent().getAction();
        // An intent with any other action, including a null action, makes onCreate throw a
        // RuntimeException.
        if(!TextUtils.equals(action,getViewAction())){
            throw new RuntimeException("Unsupported action: " + getIntent().getAction());
        }

        Uri data = getIntent().getData();
        if(data != null){
            if(!locationPattern.match(getIntent().getDataString())){
                throw new RuntimeException("Intent is not supported for StreetView\n" + LogFormatUtils.intentToString(getIntent()));
            }
            List<String> args = data.getPathSegments();
            // The first two path segments are latitude and longitude; a non-numeric segment throws
            // NumberFormatException here.
            this.location = new LatLng(Double.parseDouble(args.get(0)), Double.parseDouble(args.get(1)));
        }

        setContentView(R.layout.street_view_activity);

        panoramaView = (StreetViewPanoramaView) findViewById(R.id.steet_view_panorama);
        // StreetViewPanoramaView needs its lifecycle forwarded, starting with onCreate, before the
        // panorama can be requested.
        panoramaView.onCreate(savedInstanceState);
        panoramaView.setVisibility(View.GONE);
        loadingProgress = (ProgressBar) findViewById(R.id.street_view_is_loading);
        loadingProgress.setVisibility(View.VISIBLE);

        // Run network access on a separate thread;
        new AsyncTask<Void, Void, Boolean>() {

            // Runs off the main thread because the name lookup in isInternetReachable does network
            // I/O.
            protected Boolean doInBackground(Void... urls) {
                return isNetworkAvailable() && isInternetReachable();
            }

            // Runs on the main thread, so views can be changed here; any exception is logged
            // instead of crashing the activity.
            protected void onPostExecute(final Boolean hasNetwork) {
                try {
                    if (hasNetwork) {
                        panoramaView.setVisibility(View.VISIBLE);
                        loadingProgress.setVisibility(View.GONE);
                        loadPanorama();
                    } else {
                        panoramaView.setVisibility(View.GONE);
                        loadingProgress.setVisibility(View.GONE);
                        PelraNoApp.getInstance2().createInflaterBuilder(StreetViewActivity.this)
                                .setMessageResId(R.string.no_internet_connection)
                                .setPositiveButtonResId(R.string.close)
                                .setClickListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        StreetViewActivity.this.finish();
                                    }
                                })
                                .setCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dialog.dismiss();
                                        StreetViewActivity.this.finish();
                                    }
                                })
                                .create(StreetViewActivity.this).show();
                    }
                } catch (Exception e) {
                    LogWriter.logExceptionTag(Level.WARNING, "onPostExecute failed", e, "StreetViewActivity");
                }
            }
        }.execute();
    }

    /**
     * The view's onResume follows super, while onPause and onDestroy call the view before super,
     * so the view stays inside the activity's lifecycle.
     */
    @Override
    protected void onResume() {
        super.onResume();
        panoramaView.onResume();
    }

    @Override
    protected void onPause() {
        panoramaView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        panoramaView.onDestroy();
        super.onDestroy();
    }

    /**
     * Counts a successful DNS lookup of a fixed host name as internet access; any exception, such
     * as UnknownHostException, gives false.
     */
    public boolean isInternetReachable() {
        try {
            String ipAddress = "google.com";
            InetAddress inetAddress = InetAddress.getByName(ipAddress);

            return !inetAddress.toString().equals("");

        } catch (Exception e) {
            return false;
        }
    }
}
