// Stand-in for com.google.android.gms.maps.MapView (play-services-maps): a FrameLayout that draws
// its GoogleMap (see GoogleMap) under its children and hands the map to getMapAsync callbacks,
// posted on the main looper. A tap or long press reports the point to the map's click
// listeners, a drag pans the camera, a pinch zooms it. The lifecycle methods pass through and do
// nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private GestureDetector gestures;
    private ScaleGestureDetector pinch;

    public MapView(Context context) {
        super(context);
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        gestures = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                map.panBy(dx, dy);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                map.click(e.getX(), e.getY(), false);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                map.click(e.getX(), e.getY(), true);
            }
        });
        pinch = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                map.zoomBy((float) (Math.log(detector.getScaleFactor()) / Math.log(2)));
                return true;
            }
        });
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    public void onCreate(Bundle savedInstanceState) {}

    public void onStart() {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onDestroy() {}

    public void onLowMemory() {}

    public void onSaveInstanceState(Bundle outState) {}

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        map.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        pinch.onTouchEvent(event);
        gestures.onTouchEvent(event);
        return true;
    }
}
