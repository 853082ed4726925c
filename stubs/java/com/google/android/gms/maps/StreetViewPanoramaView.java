// Stand-in for com.google.android.gms.maps.StreetViewPanoramaView (play-services-maps): a plain
// view that hands its StreetViewPanorama to getStreetViewPanoramaAsync callbacks (posted on the
// main looper) and shows the panorama's position and camera bearing as text over a plain
// background. onCreate and the lifecycle calls pass through and do nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;

public class StreetViewPanoramaView extends FrameLayout {
    private final StreetViewPanorama panorama = new StreetViewPanorama(this);

    public StreetViewPanoramaView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public StreetViewPanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public StreetViewPanoramaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public void getStreetViewPanoramaAsync(final OnStreetViewPanoramaReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onStreetViewPanoramaReady(panorama));
    }

    public void onCreate(Bundle savedInstanceState) {}

    public void onResume() {}

    public void onPause() {}

    public void onDestroy() {}

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0xFF8A8F94);
        LatLng position = panorama.getPosition();
        if (position == null) return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(16 * getResources().getDisplayMetrics().density);
        paint.setTextAlign(Paint.Align.CENTER);
        float x = getWidth() / 2f, y = getHeight() / 2f;
        canvas.drawText(position.latitude + ", " + position.longitude, x, y, paint);
        canvas.drawText("bearing " + panorama.getPanoramaCamera().bearing, x, y + paint.getTextSize() * 1.5f, paint);
    }
}
