// Stand-in for com.google.android.gms.maps.GoogleMapOptions (play-services-maps): only passed
// through a MapView constructor by the app, so it has no members.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
}
