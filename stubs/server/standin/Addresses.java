package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in server pages: the address data behind the phone's geocoder (phone.ShadowGeocoder, a
 * stand-in for Android's Geocoder service) and the Foursquare venues search the app hard-codes
 * (https://api.foursquare.com/v2/venues/search, sent here by the phone's phone.HttpsRedirect).
 * The addresses are the data file's "addresses" (stubs/data/calls.json): street, number, postal,
 * locality, admin (the area the app takes as the city), country, lat, lng, and for some a venue
 * {name, category}.
 *
 *   GET geocode?q=<text>&max=<n>        addresses where every word of the text starts a word of
 *                                       the address or its venue (case and accents ignored), in data order
 *   GET geocode?lat=<deg>&lng=<deg>&max=<n>   addresses within 1 km, nearest first
 *   → {"results":[{"lines":["Ermou 10","105 63 Athens","Greece"],"feature":"10","thoroughfare":"Ermou",
 *       "locality":"Athens","admin":"Athens","postal":"105 63","country":"Greece","countryCode":"GR",
 *       "lat":37.9758,"lng":23.733}]}
 *   GET host api.foursquare.com /v2/venues/search?client_id&client_secret&v&ll=<lat>,<lng>&query=
 *   → {"meta":{"code":200},"response":{"venues":[{"name","location":{"lat","lng","distance"},
 *       "categories":[{"name"}]}]}}: the venues within 5 km of ll, nearest first. Without
 *       client_id/client_secret → code 400.
 */
public class Addresses {

    private static final double REVERSE_REACH = 1000;
    private static final double VENUE_REACH = 5000;
    private static JSONArray addresses = new JSONArray();

    static void register(JSONObject data) {
        addresses = StandInServer.copy(data.optJSONArray("addresses"));
        StandInServer.route("geocode", Addresses::geocode);
        StandInServer.route("host:api.foursquare.com", Addresses::venues);
    }

    private static void geocode(StandInServer.Request r) throws Exception {
        int max = (int) r.number("max", 10);
        List<JSONObject> found = new ArrayList<>();
        if (r.param("q") != null) {
            String[] words = plain(r.param("q")).split("[^\\p{L}\\p{N}]+");
            for (int i = 0; i < addresses.length(); i++) {
                JSONObject a = addresses.getJSONObject(i);
                JSONObject venue = a.optJSONObject("venue");
                String text = " " + plain(String.join(" ", lines(a)) + (venue == null ? "" : " " + venue.optString("name"))).replaceAll("[^\\p{L}\\p{N}]+", " ");
                boolean all = words.length > 0;
                for (String w : words) {
                    all &= !w.isEmpty() && text.contains(" " + w);
                }
                if (all) {
                    found.add(a);
                }
            }
        } else {
            found = near(r.number("lat", 0), r.number("lng", 0), REVERSE_REACH);
        }
        JSONArray results = new JSONArray();
        for (JSONObject a : found.subList(0, Math.min(max, found.size()))) {
            results.put(new JSONObject().put("lines", new JSONArray(lines(a)))
                    .put("feature", a.optString("number")).put("thoroughfare", a.optString("street"))
                    .put("locality", a.optString("locality")).put("admin", a.optString("admin"))
                    .put("postal", a.optString("postal")).put("country", a.optString("country", "Greece"))
                    .put("countryCode", a.optString("countryCode", "GR"))
                    .put("lat", a.getDouble("lat")).put("lng", a.getDouble("lng")));
        }
        r.json(new JSONObject().put("results", results));
    }

    private static void venues(StandInServer.Request r) throws Exception {
        if (!r.path.equals("/v2/venues/search") || r.param("client_id", "").isEmpty() || r.param("client_secret", "").isEmpty()) {
            r.status(400, "application/json; charset=utf-8", "{\"meta\":{\"code\":400,\"errorType\":\"invalid_auth\"}}");
            return;
        }
        String[] ll = r.param("ll", "0,0").split(",");
        double lat = Double.parseDouble(ll[0].trim());
        double lng = Double.parseDouble(ll[1].trim());
        JSONArray venues = new JSONArray();
        for (JSONObject a : near(lat, lng, VENUE_REACH)) {
            JSONObject venue = a.optJSONObject("venue");
            if (venue == null) {
                continue;
            }
            venues.put(new JSONObject().put("name", venue.optString("name"))
                    .put("location", new JSONObject().put("lat", a.getDouble("lat")).put("lng", a.getDouble("lng"))
                            .put("address", lines(a).get(0))
                            .put("distance", Math.round(Fleet.distance(lat, lng, a.getDouble("lat"), a.getDouble("lng")))))
                    .put("categories", new JSONArray().put(new JSONObject().put("name", venue.optString("category")))));
        }
        r.json(new JSONObject().put("meta", new JSONObject().put("code", 200)).put("response", new JSONObject().put("venues", venues)));
    }

    /** The addresses within reach of the point, nearest first. */
    private static List<JSONObject> near(double lat, double lng, double reach) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < addresses.length(); i++) {
            JSONObject a = addresses.getJSONObject(i);
            if (Fleet.distance(lat, lng, a.getDouble("lat"), a.getDouble("lng")) <= reach) {
                out.add(a);
            }
        }
        out.sort(Comparator.comparingDouble(a -> Fleet.distance(lat, lng, a.optDouble("lat"), a.optDouble("lng"))));
        return out;
    }

    /** "Ermou 10", "105 63 Athens", "Greece". */
    private static List<String> lines(JSONObject a) {
        List<String> out = new ArrayList<>();
        out.add((a.optString("street") + " " + a.optString("number")).trim());
        out.add((a.optString("postal") + " " + a.optString("locality")).trim());
        out.add(a.optString("country", "Greece"));
        return out;
    }

    /** Lower case without accents: "Ερμού" and "ερμου" match. */
    private static String plain(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
}
