package host;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the phone's geocoding service behind android.location.Geocoder: it holds named places
 * around the seeded cars and trips, answers a point with the nearest of them within a few kilometres,
 * nearest first, and a name with the places whose name holds it. Robolectric binds it to Geocoder
 * (src/test/resources/robolectric.properties); the synchronous calls reach these two.
 */
@Implements(Geocoder.class)
public class Places {

    /** How far from a point a place still answers it. */
    private static final double REACH_KM = 3;

    /** Address line, latitude, longitude. */
    private static final Object[][] NAMED = {
            {"Menachem Begin Rd 132, Tel Aviv-Yafo", 32.0741, 34.7924},
            {"Dizengoff St 50, Tel Aviv-Yafo", 32.0753, 34.7748},
            {"Rothschild Blvd 22, Tel Aviv-Yafo", 32.0636, 34.7746},
            {"Einstein St 40, Tel Aviv-Yafo", 32.1133, 34.8044},
            {"Hata'arucha St 3, Tel Aviv-Yafo", 32.0970, 34.7735},
            {"Galgalei HaPlada St 6, Herzliya", 32.1628, 34.8079},
            {"Katznelson St 60, Giv'atayim", 32.0707, 34.8104},
            {"Yefet St 1, Tel Aviv-Yafo", 32.0544, 34.7562},
            {"Sokolov St 30, Holon", 32.0110, 34.7920},
            {"Golda Meir St 15, Holon", 32.0150, 34.7790},
            {"Balfour St 60, Bat Yam", 32.0238, 34.7533},
            {"Ben Gurion Blvd 150, Bat Yam", 32.0190, 34.7440},
    };

    @Implementation
    protected void getFromLocation(double latitude, double longitude, int maxResults, Geocoder.GeocodeListener listener) {
        List<Address> found = new ArrayList<>();
        for (Object[] place : NAMED) {
            if (km(latitude, longitude, (double) place[1], (double) place[2]) <= REACH_KM) found.add(address(place));
        }
        found.sort(Comparator.comparingDouble(a -> km(latitude, longitude, a.getLatitude(), a.getLongitude())));
        listener.onGeocode(found.subList(0, Math.min(maxResults, found.size())));
    }

    /** Bounds of 0 mean none, as Geocoder.getFromLocationName(name, max) passes them. */
    @Implementation
    protected void getFromLocationName(String name, int maxResults, double lowerLeftLatitude, double lowerLeftLongitude,
            double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
        boolean bounded = lowerLeftLatitude != 0 || lowerLeftLongitude != 0 || upperRightLatitude != 0 || upperRightLongitude != 0;
        List<Address> found = new ArrayList<>();
        for (Object[] place : NAMED) {
            double lat = (double) place[1], lng = (double) place[2];
            if (found.size() < maxResults && ((String) place[0]).toLowerCase(Locale.ROOT).contains(name.trim().toLowerCase(Locale.ROOT))
                    && (!bounded || lat >= lowerLeftLatitude && lat <= upperRightLatitude && lng >= lowerLeftLongitude && lng <= upperRightLongitude)) {
                found.add(address(place));
            }
        }
        listener.onGeocode(found);
    }

    private static Address address(Object[] place) {
        String line = (String) place[0];
        Address a = new Address(Locale.getDefault());
        a.setAddressLine(0, line);
        a.setFeatureName(line.substring(0, line.indexOf(',')));
        a.setLocality(line.substring(line.indexOf(',') + 2));
        a.setCountryCode("IL");
        a.setLatitude((double) place[1]);
        a.setLongitude((double) place[2]);
        return a;
    }

    /** Distance on the earth's surface (haversine). */
    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }
}
