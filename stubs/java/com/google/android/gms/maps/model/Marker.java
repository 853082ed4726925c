// Stand-in for com.google.android.gms.maps.model.Marker (play-services-maps): a marker on the
// stand-in map. The constructor and draw/drawInfoWindow are the stand-in's own plumbing, used by
// GoogleMap; the marker draws its icon (or a plain red dot when it has none) at its position.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.gms.maps.Projection;

import java.util.function.Consumer;

public final class Marker {
    private final String id;
    private final Runnable changed;
    private final Consumer<Marker> removed;
    private final Consumer<Marker> infoWindowShown;
    private LatLng position;
    private String title;
    private final BitmapDescriptor icon;
    private final float anchorU, anchorV;
    private float infoWindowAnchorU, infoWindowAnchorV;
    private float rotation;
    private final float zIndex;
    private boolean visible;

    public Marker(String id, MarkerOptions options, Runnable changed, Consumer<Marker> removed,
                  Consumer<Marker> infoWindowShown) {
        this.id = id;
        this.changed = changed;
        this.removed = removed;
        this.infoWindowShown = infoWindowShown;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.infoWindowAnchorU = options.infoWindowAnchorU;
        this.infoWindowAnchorV = options.infoWindowAnchorV;
        this.rotation = options.rotation;
        this.zIndex = options.zIndex;
        this.visible = options.visible;
    }

    public String getId() { return id; }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng position) { this.position = position; changed.run(); }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; changed.run(); }

    public void setRotation(float rotation) { this.rotation = rotation; changed.run(); }

    public void setVisible(boolean visible) { this.visible = visible; changed.run(); }

    public boolean isVisible() { return visible; }

    public float getZIndex() { return zIndex; }

    public void setInfoWindowAnchor(float u, float v) {
        infoWindowAnchorU = u;
        infoWindowAnchorV = v;
        changed.run();
    }

    public void showInfoWindow() { infoWindowShown.accept(this); }

    public void remove() { removed.accept(this); }

    public void draw(Canvas canvas, Projection projection, Context context) {
        if (!visible || position == null) return;
        Point at = projection.toScreenLocation(position);
        Drawable drawable = drawable(context);
        int w = width(drawable, context), h = height(drawable, context);
        int left = Math.round(at.x - anchorU * w), top = Math.round(at.y - anchorV * h);
        canvas.save();
        canvas.rotate(rotation, at.x, at.y);
        if (drawable != null) {
            drawable.setBounds(left, top, left + w, top + h);
            drawable.draw(canvas);
        } else {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xFFE53935);
            canvas.drawCircle(left + w / 2f, top + h / 2f, w / 2f, paint);
        }
        canvas.restore();
    }

    public void drawInfoWindow(Canvas canvas, Projection projection, Context context, View window) {
        if (!visible || position == null) return;
        Point at = projection.toScreenLocation(position);
        Drawable drawable = drawable(context);
        float x = at.x + (infoWindowAnchorU - anchorU) * width(drawable, context);
        float y = at.y + (infoWindowAnchorV - anchorV) * height(drawable, context);
        canvas.save();
        canvas.translate(x - window.getWidth() / 2f, y - window.getHeight());
        window.draw(canvas);
        canvas.restore();
    }

    private Drawable drawable(Context context) {
        try {
            return icon == null ? null : icon.drawable(context);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int width(Drawable drawable, Context context) {
        int w = drawable == null ? -1 : drawable.getIntrinsicWidth();
        return w > 0 ? w : Math.round(24 * context.getResources().getDisplayMetrics().density);
    }

    private static int height(Drawable drawable, Context context) {
        int h = drawable == null ? -1 : drawable.getIntrinsicHeight();
        return h > 0 ? h : Math.round(24 * context.getResources().getDisplayMetrics().density);
    }
}
