// Stand-in for com.google.android.gms.maps.GoogleMap (play-services-maps): the map of a stand-in
// MapView. It keeps the camera (target and zoom), the markers, circles and polylines added to it
// and the info window shown, and draws them as plain shapes over a plain background: circles and
// polylines by z-index, then markers by z-index, then the my-location dot (when enabled: the phone's
// last known fix from Android's LocationManager), then the info window. Camera moves apply at once
// and are reported to the camera move listener; taps, long presses, drags and pinches on the
// MapView reach the click listeners and the camera.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;
    private static final int BACKGROUND = 0xFFEDEAE2;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Object> shapes = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private int nextMarkerId;
    private Marker infoMarker;
    private View infoWindow;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnCameraMoveListener cameraMoveListener;
    private boolean myLocationEnabled;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextMarkerId++, options, view::postInvalidate, this::removeMarker,
                this::showInfoWindow);
        markers.add(marker);
        view.postInvalidate();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, view::postInvalidate, this::removeShape);
        shapes.add(circle);
        view.postInvalidate();
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, this::removeShape);
        shapes.add(polyline);
        view.postInvalidate();
        return polyline;
    }

    public void clear() {
        markers.clear();
        shapes.clear();
        infoMarker = null;
        infoWindow = null;
        view.postInvalidate();
    }

    public void moveCamera(CameraUpdate update) {
        apply(update);
    }

    public void animateCamera(CameraUpdate update) {
        apply(update);
    }

    public Projection getProjection() {
        Rect area = area();
        return new Projection(target, zoom, density(), area.exactCenterX(), area.exactCenterY());
    }

    public UiSettings getUiSettings() { return uiSettings; }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { this.infoWindowAdapter = adapter; }

    public void setMyLocationEnabled(boolean enabled) { this.myLocationEnabled = enabled; }

    public void setOnMapClickListener(OnMapClickListener listener) { this.mapClickListener = listener; }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) { this.mapLongClickListener = listener; }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) { this.cameraMoveListener = listener; }

    private void apply(CameraUpdate update) {
        if (update.bounds == null) {
            setCamera(update.target, update.zoom);
            return;
        }
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                    + "Most likely, layout has not yet occured for the map view.");
        }
        LatLngBounds bounds = update.bounds;
        double west = Projection.worldX(bounds.southwest.longitude);
        double east = Projection.worldX(bounds.northeast.longitude);
        if (east < west) east += 1;
        double north = Projection.worldY(bounds.northeast.latitude);
        double south = Projection.worldY(bounds.southwest.latitude);
        Rect area = area();
        double width = Math.max(1, area.width() - 2 * update.padding);
        double height = Math.max(1, area.height() - 2 * update.padding);
        double base = Projection.worldSize(0, density());
        double fit = MAX_ZOOM;
        if (east - west > 0) fit = Math.min(fit, log2(width / ((east - west) * base)));
        if (south - north > 0) fit = Math.min(fit, log2(height / ((south - north) * base)));
        setCamera(new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2)),
                (float) fit);
    }

    private void setCamera(LatLng target, float zoom) {
        this.target = target;
        this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        view.postInvalidate();
        if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
    }

    void panBy(float dx, float dy) {
        Rect area = area();
        setCamera(getProjection().fromScreen(area.exactCenterX() + dx, area.exactCenterY() + dy), zoom);
    }

    void zoomBy(float delta) {
        setCamera(target, zoom + delta);
    }

    void click(float x, float y, boolean longPress) {
        LatLng point = getProjection().fromScreen(x, y);
        if (longPress) {
            if (mapLongClickListener != null) mapLongClickListener.onMapLongClick(point);
        } else if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    void draw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        Projection projection = getProjection();
        List<Object> under = new ArrayList<>(shapes);
        under.sort(Comparator.comparingDouble(s -> s instanceof Circle ? ((Circle) s).getZIndex() : 0f));
        for (Object shape : under) {
            if (shape instanceof Circle) ((Circle) shape).draw(canvas, projection);
            else ((Polyline) shape).draw(canvas, projection);
        }
        List<Marker> over = new ArrayList<>(markers);
        over.sort(Comparator.comparingDouble(Marker::getZIndex));
        for (Marker marker : over) marker.draw(canvas, projection, view.getContext());
        if (myLocationEnabled) drawMyLocation(canvas, projection);
        if (infoMarker != null && infoWindow != null) {
            infoMarker.drawInfoWindow(canvas, projection, view.getContext(), infoWindow);
        }
    }

    /** The newer of the GPS and network providers' last known fixes, as a blue dot; nothing without one. */
    private void drawMyLocation(Canvas canvas, Projection projection) {
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location fix = null;
        try {
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (fix == null || last.getTime() > fix.getTime())) fix = last;
            }
        } catch (SecurityException e) {
            return;
        }
        if (fix == null) return;
        Point at = projection.toScreenLocation(new LatLng(fix.getLatitude(), fix.getLongitude()));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(at.x, at.y, 9 * density(), paint);
        paint.setColor(0xFF4285F4);
        canvas.drawCircle(at.x, at.y, 6 * density(), paint);
    }

    private void removeMarker(Marker marker) {
        markers.remove(marker);
        if (marker == infoMarker) {
            infoMarker = null;
            infoWindow = null;
        }
        view.postInvalidate();
    }

    private void removeShape(Object shape) {
        shapes.remove(shape);
        view.postInvalidate();
    }

    private void showInfoWindow(Marker marker) {
        if (!markers.contains(marker)) return;
        Context context = view.getContext();
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null) {
            View contents = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(marker);
            if (contents == null && marker.getTitle() != null) {
                TextView title = new TextView(context);
                title.setText(marker.getTitle());
                contents = title;
            }
            if (contents != null && contents.getParent() == null) {
                FrameLayout frame = new FrameLayout(context);
                int pad = Math.round(8 * density());
                frame.setPadding(pad, pad, pad, pad);
                frame.setBackgroundColor(Color.WHITE);
                frame.addView(contents);
                window = frame;
            } else {
                window = contents;
            }
        }
        if (window != null) {
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            window.measure(unspecified, unspecified);
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        }
        infoMarker = window == null ? null : marker;
        infoWindow = window;
        view.postInvalidate();
    }

    private Rect area() {
        return new Rect(view.getPaddingLeft(), view.getPaddingTop(),
                view.getWidth() - view.getPaddingRight(), view.getHeight() - view.getPaddingBottom());
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
