/*
 * Holds a latitude and longitude fixed at construction; no range is checked, so values beyond ±90
 * and ±180 pass through unchanged.
 */
package au.com.daldarex.solar.android.util.geo;

/**
 * A place on the earth, in degrees: latitude north positive, longitude east positive.
 */
public class GeoPoint {
    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
