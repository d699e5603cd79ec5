package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Stand-in server pages: favourite places (step 9), the Retrofit service favorites.FavoritesService
 * (misc.FavoritesHandler). Protocol, designed with that service (every call a GET on the main API
 * page, values as query parameters, like the rest of the API):
 *
 *   client.aspx?calltype=poi_get&token=T
 *     → {"success":true,"error":null,"favorites":[{"id":7,"appuser_id":1,"descr":"Gym","lat":37975800,
 *        "lng":23733000,"category":"2","address":"Ermou 10 105 63 Athens","dateCreated":"2026-01-05T09:30+0000"}]}
 *        the user's places, oldest first; lat/lng in micro-degrees; category "0" work, "1" home,
 *        "2" other
 *   client.aspx?calltype=poi_set&token=T&category=C&descr=D&address=A&lat=LAT&lng=LNG[&id=N]
 *     without id: a new place of the user; with id: that place of the user takes the new values
 *     → {"success":true,"error":null,"id":N} (the new id after a create)
 *   client.aspx?calltype=poi_del&token=T&id=N
 *     → {"success":true,"error":null,"recsUpdated":1}, 0 when the user has no place N
 *
 * Failures answer {"success":false,"error":"<text shown to the user>"}: an unknown token, a
 * position missing or out of range, a category other than 0-2, an id that is not one of the
 * user's places.
 *
 * State: every place with its owner's mobile ("user"), seeded from the data's "places"
 * (stubs/data/places.json); ids go on from the highest seeded one.
 */
public class Places {

    static final List<JSONObject> places = Collections.synchronizedList(new ArrayList<JSONObject>());
    private static long lastId;

    static void register(JSONObject data) {
        places.clear();
        lastId = 0;
        JSONArray seed = StandInServer.copy(data.optJSONArray("places"));
        for (int i = 0; i < seed.length(); i++) {
            places.add(seed.optJSONObject(i));
            lastId = Math.max(lastId, seed.optJSONObject(i).optLong("id"));
        }
        StandInServer.route("client.aspx:poi_get", Places::list);
        StandInServer.route("client.aspx:poi_set", Places::set);
        StandInServer.route("client.aspx:poi_del", Places::delete);
    }

    /** The places of the user with this mobile, oldest first. */
    public static List<JSONObject> of(String mobile) {
        return StandInServer.ofUser(places, mobile);
    }

    private static JSONObject user(StandInServer.Request r) throws Exception {
        JSONObject user = Accounts.byToken(r.param("token"));
        if (user == null) {
            fail(r, "Please log in again.");
        }
        return user;
    }

    private static void fail(StandInServer.Request r, String error) throws Exception {
        r.json(new JSONObject().put("success", false).put("error", error));
    }

    private static JSONObject place(JSONObject user, String id) {
        for (JSONObject p : of(user.optString("mobile"))) {
            if (String.valueOf(p.optLong("id")).equals(id)) {
                return p;
            }
        }
        return null;
    }

    private static void list(StandInServer.Request r) throws Exception {
        JSONObject user = user(r);
        if (user == null) {
            return;
        }
        JSONArray favorites = new JSONArray();
        for (JSONObject p : of(user.optString("mobile"))) {
            JSONObject f = new JSONObject(p.toString());
            f.remove("user");
            f.put("appuser_id", Accounts.users.indexOf(user) + 1);
            favorites.put(f);
        }
        r.json(new JSONObject().put("success", true).put("error", JSONObject.NULL).put("favorites", favorites));
    }

    private static void set(StandInServer.Request r) throws Exception {
        JSONObject user = user(r);
        if (user == null) {
            return;
        }
        double lat = r.number("lat", Double.NaN);
        double lng = r.number("lng", Double.NaN);
        String category = r.param("category", "");
        if (!(Math.abs(lat) <= 90e6 && Math.abs(lng) <= 180e6)) {
            fail(r, "The place has no position.");
            return;
        }
        if (!category.matches("[012]")) {
            fail(r, "Unknown kind of place.");
            return;
        }
        JSONObject p;
        synchronized (places) {
            if (r.param("id") == null) {
                p = new JSONObject().put("id", ++lastId).put("user", user.optString("mobile"))
                        .put("dateCreated", new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ").format(new Date()));
                places.add(p);
            } else {
                p = place(user, r.param("id"));
            }
            if (p != null) {
                p.put("descr", r.param("descr", "")).put("address", r.param("address", ""))
                        .put("lat", (long) lat).put("lng", (long) lng).put("category", category);
            }
        }
        if (p == null) {
            fail(r, "This place is no longer among your favourites.");
            return;
        }
        r.json(new JSONObject().put("success", true).put("error", JSONObject.NULL).put("id", p.getLong("id")));
    }

    private static void delete(StandInServer.Request r) throws Exception {
        JSONObject user = user(r);
        if (user == null) {
            return;
        }
        JSONObject p = place(user, r.param("id"));
        if (p != null) {
            places.remove(p);
        }
        r.json(new JSONObject().put("success", true).put("error", JSONObject.NULL).put("recsUpdated", p == null ? 0 : 1));
    }
}
