// Stand-in for com.google.android.gms.maps.Projection (play-services-maps): web Mercator between
// LatLng and map view pixels for the camera at the time it was taken (256 dp world at zoom 0,
// the camera target at the centre of the map's padded area).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private static final double MAX_LATITUDE = 85.05112878;

    private final double targetX, targetY, scale;
    private final float centerX, centerY;

    Projection(LatLng target, float zoom, float density, float centerX, float centerY) {
        this.targetX = worldX(target.longitude);
        this.targetY = worldY(target.latitude);
        this.scale = worldSize(zoom, density);
        this.centerX = centerX;
        this.centerY = centerY;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - targetX;
        if (dx > 0.5) dx -= 1;
        else if (dx < -0.5) dx += 1;
        return new Point((int) Math.round(centerX + dx * scale),
                (int) Math.round(centerY + (worldY(location.latitude) - targetY) * scale));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    LatLng fromScreen(double x, double y) {
        return new LatLng(latitude(targetY + (y - centerY) / scale), longitude(targetX + (x - centerX) / scale));
    }

    static double worldSize(double zoom, float density) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double worldX) {
        return worldX * 360.0 - 180.0;
    }

    static double latitude(double worldY) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - worldY) * 2 * Math.PI)) - Math.PI / 2);
    }
}
