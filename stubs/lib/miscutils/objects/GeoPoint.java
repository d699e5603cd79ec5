package miscutils.objects;

/**
 * Stand-in for miscutils.objects.GeoPoint of the "miscutils" library (not served): a point given
 * by latitude and longitude in degrees. Only the member the app calls (the constructor).
 */
public class GeoPoint {

    private final double latitude;
    private final double longitude;

    public GeoPoint(double lat, double lon) {
        this.latitude = lat;
        this.longitude = lon;
    }
}
