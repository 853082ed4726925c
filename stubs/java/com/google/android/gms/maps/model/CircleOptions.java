// Stand-in for com.google.android.gms.maps.model.CircleOptions (play-services-maps): the settings
// a circle is added with (defaults as the real one: black 10 px stroke, no fill).
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng center;
    double radius;
    float strokeWidth = 10f;
    int strokeColor = 0xFF000000;
    int fillColor = 0;
    float zIndex;
    boolean visible = true;

    public CircleOptions center(LatLng center) { this.center = center; return this; }

    public LatLng getCenter() { return center; }

    public CircleOptions radius(double meters) { this.radius = meters; return this; }

    public double getRadius() { return radius; }

    public CircleOptions strokeWidth(float width) { this.strokeWidth = width; return this; }

    public CircleOptions strokeColor(int color) { this.strokeColor = color; return this; }

    public CircleOptions fillColor(int color) { this.fillColor = color; return this; }

    public CircleOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
}
