// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (play-services-maps): keeps the
// image a marker draws (a drawable resource, loaded with the map's context when first drawn).
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {
    private final int resourceId;
    private Drawable drawable;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    Drawable drawable(Context context) {
        if (drawable == null) drawable = context.getResources().getDrawable(resourceId, context.getTheme());
        return drawable;
    }
}
