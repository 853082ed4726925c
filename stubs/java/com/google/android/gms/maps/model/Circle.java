// Stand-in for com.google.android.gms.maps.model.Circle (play-services-maps): a circle on the
// stand-in map, radius in meters on the ground. The constructor and draw are the stand-in's own
// plumbing, used by GoogleMap.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

import java.util.function.Consumer;

public final class Circle {
    private static final double EARTH_RADIUS_M = 6371009.0;

    private final Runnable changed;
    private final Consumer<Circle> removed;
    private LatLng center;
    private double radius;
    private int strokeColor;
    private final int fillColor;
    private final float strokeWidth;
    private final float zIndex;
    private final boolean visible;

    public Circle(CircleOptions options, Runnable changed, Consumer<Circle> removed) {
        this.changed = changed;
        this.removed = removed;
        this.center = options.center;
        this.radius = options.radius;
        this.strokeColor = options.strokeColor;
        this.fillColor = options.fillColor;
        this.strokeWidth = options.strokeWidth;
        this.zIndex = options.zIndex;
        this.visible = options.visible;
    }

    public void setCenter(LatLng center) { this.center = center; changed.run(); }

    public void setRadius(double radius) { this.radius = radius; changed.run(); }

    public void setStrokeColor(int color) { this.strokeColor = color; changed.run(); }

    public float getZIndex() { return zIndex; }

    public void remove() { removed.accept(this); }

    public void draw(Canvas canvas, Projection projection) {
        if (!visible || center == null) return;
        Point c = projection.toScreenLocation(center);
        Point n = projection.toScreenLocation(
                new LatLng(center.latitude + Math.toDegrees(radius / EARTH_RADIUS_M), center.longitude));
        float r = (float) Math.hypot(n.x - c.x, n.y - c.y);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if ((fillColor >>> 24) != 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            canvas.drawCircle(c.x, c.y, r, paint);
        }
        if (strokeWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(strokeColor);
            canvas.drawCircle(c.x, c.y, r, paint);
        }
    }
}
