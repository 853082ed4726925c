package geo;

/**
 * Stands in for the missing geo.Coordinates that CarLocation implements: a point given by its
 * latitude and longitude in degrees.
 */
public interface Coordinates {
    double getLatitude();

    double getLongitude();
}
