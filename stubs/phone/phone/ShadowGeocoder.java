/*
 * Answers Geocoder lookups by fetching JSON from StandInServer's geocode page and copying each
 * result into an Address, and turns JSON errors into IOException.
 */
package phone;

import android.location.Address;
import android.location.Geocoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.StandInServer;

/**
 * STAND-IN for the phone's geocoding service (android.location.Geocoder, which asks Google's
 * servers on a real phone): forward and reverse lookups answered from the stand-in server's
 * address data (page "geocode", standin.Addresses). Like the real one it blocks the calling thread
 * and throws IOException when the service can't be reached.
 */
@Implements(Geocoder.class)
public class ShadowGeocoder {

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        // No range check is made here, while Android's Geocoder throws IllegalArgumentException
        // for a latitude outside -90..90 or a longitude outside -180..180.
        return ask("lat=" + latitude + "&lng=" + longitude + "&max=" + maxResults);
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        return ask("q=" + URLEncoder.encode(locationName, "UTF-8") + "&max=" + maxResults);
    }

    private static List<Address> ask(String query) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(StandInServer.base() + "geocode?" + query).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        List<Address> out = new ArrayList<>();
        try (InputStream in = connection.getInputStream()) {
            JSONArray results = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                JSONObject r = results.getJSONObject(i);
                Address address = new Address(Locale.getDefault());
                JSONArray lines = r.getJSONArray("lines");
                for (int l = 0; l < lines.length(); l++) {
                    address.setAddressLine(l, lines.getString(l));
                }
                address.setFeatureName(r.optString("feature"));
                address.setThoroughfare(r.optString("thoroughfare"));
                address.setSubThoroughfare(r.optString("feature"));
                address.setLocality(r.optString("locality"));
                address.setAdminArea(r.optString("admin"));
                address.setPostalCode(r.optString("postal"));
                address.setCountryName(r.optString("country"));
                address.setCountryCode(r.optString("countryCode"));
                address.setLatitude(r.getDouble("lat"));
                address.setLongitude(r.getDouble("lng"));
                out.add(address);
            }
        } catch (JSONException e) {
            throw new IOException("geocoder: " + e.getMessage());
        } finally {
            connection.disconnect();
        }
        return out;
    }
}
