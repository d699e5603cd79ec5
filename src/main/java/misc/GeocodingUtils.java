/*
 * Looks up addresses from a place name or from coordinates through the platform Geocoder, and
 * joins an address's first three lines into one string. A shared instance is set by Init and read
 * by getInstance, which returns null before Init.
 */
package misc;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GeocodingUtils {

    private static GeocodingUtils _instance;
    private Geocoder geocoder;


    public interface OnGeocodingCompletedListener {
        void onGeocodingCompleted(List<Address> addresses);
    }

    public static void Init(Context context) {
        _instance =  new GeocodingUtils(context);
    }


    public GeocodingUtils(Context context) {
        geocoder = new Geocoder(context);
    }

    public void searchByAddress(final String locationName, final OnGeocodingCompletedListener onGeocodingCompletedListener) {
        // Runs the lookup on the calling thread and calls the listener before returning, so it
        // blocks just as the sync version does.
        List<Address> results = searchByAddressSync(locationName);
        onGeocodingCompletedListener.onGeocodingCompleted(results);
    }

    public List<Address> searchByAddressSync(final String locationName) {
        List<Address> addresses;
        try {
            // At most 10 matches; an IOException yields an empty list instead of an exception.
            addresses =  geocoder.getFromLocationName(locationName, 10);
        }
        catch (IOException e)
        {
            Log.d("", e.getMessage());
            addresses = new ArrayList<Address>();
        }
        return addresses;
    }

    public static GeocodingUtils getInstance() {
        return _instance;
    }

    public List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        return geocoder.getFromLocation(latitude, longitude, maxResults);
    }


    public static String formatAddress(final Address address) {
        if (address == null)
            return null;
        String addressLine1 = address.getAddressLine(1)!=null ? ' '+ address.getAddressLine(1) : "";
        String addressLine2=  address.getAddressLine(2)!=null ? ',' + address.getAddressLine(2) : "";
        return address.getAddressLine(0) + addressLine1 + addressLine2;
    }
}
