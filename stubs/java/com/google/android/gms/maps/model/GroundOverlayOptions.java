// Stand-in for com.google.android.gms.maps.model.GroundOverlayOptions (play-services-maps): the
// app declares a field of this type and never sets or adds one, so it has no members.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
}
