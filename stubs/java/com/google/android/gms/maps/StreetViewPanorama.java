// Stand-in for com.google.android.gms.maps.StreetViewPanorama (play-services-maps): keeps the
// panorama's position and camera for its plain view; setting a position reports the panorama
// location there (none for a null position) to the change listener, on the main looper.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public class StreetViewPanorama {
    public interface OnStreetViewPanoramaChangeListener {
        void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
    }

    private final View view;
    private LatLng position;
    private StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera(0f, 0f, 0f);
    private boolean streetNamesEnabled = true;
    private OnStreetViewPanoramaChangeListener changeListener;

    StreetViewPanorama(View view) {
        this.view = view;
    }

    public StreetViewPanoramaCamera getPanoramaCamera() { return camera; }

    public void animateTo(StreetViewPanoramaCamera camera, long durationMs) {
        this.camera = camera;
        view.postInvalidate();
    }

    public void setStreetNamesEnabled(boolean enabled) { this.streetNamesEnabled = enabled; }

    public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
        this.changeListener = listener;
    }

    public void setPosition(LatLng position) {
        setPosition(position, 50);
    }

    public void setPosition(final LatLng position, int radiusMeters) {
        this.position = position;
        view.postInvalidate();
        final StreetViewPanoramaLocation location = position == null ? null
                : new StreetViewPanoramaLocation(position, position.latitude + "," + position.longitude);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (changeListener != null) changeListener.onStreetViewPanoramaChange(location);
        });
    }

    LatLng getPosition() { return position; }
}
