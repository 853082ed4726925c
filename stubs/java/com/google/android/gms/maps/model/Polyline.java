// Stand-in for com.google.android.gms.maps.model.Polyline (play-services-maps): a line through
// points on the stand-in map. The constructor and draw are the stand-in's own plumbing, used by
// GoogleMap.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Polyline {
    private final Consumer<Polyline> removed;
    private final List<LatLng> points;
    private final int color;
    private final float width;
    private final boolean roundCaps;

    public Polyline(PolylineOptions options, Consumer<Polyline> removed) {
        this.removed = removed;
        this.points = new ArrayList<>(options.points);
        this.color = options.color;
        this.width = options.width;
        this.roundCaps = options.startCap instanceof RoundCap || options.endCap instanceof RoundCap;
    }

    public void remove() { removed.accept(this); }

    public void draw(Canvas canvas, Projection projection) {
        if (points.isEmpty()) return;
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            Point p = projection.toScreenLocation(points.get(i));
            if (i == 0) path.moveTo(p.x, p.y);
            else path.lineTo(p.x, p.y);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(roundCaps ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        canvas.drawPath(path, paint);
    }
}
