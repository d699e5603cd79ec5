package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in server pages: favourite places (step 9). For now the list a user's address fields
 * offer (favorites.FavoritesService): GET client.aspx?calltype=poi_get&token=T →
 * {"success":true,"error":null,"favorites":[{id, appuser_id, descr, lat, lng (µdeg), category
 * ("0" work, "1" home, "2" other), address, dateCreated}]}, the places of the data file's "places"
 * whose "user" is the token's mobile.
 */
public class Places {

    static final List<JSONObject> places = Collections.synchronizedList(new ArrayList<JSONObject>());

    static void register(JSONObject data) {
        places.clear();
        JSONArray seed = StandInServer.copy(data.optJSONArray("places"));
        for (int i = 0; i < seed.length(); i++) {
            places.add(seed.optJSONObject(i));
        }
        StandInServer.route("client.aspx:poi_get", Places::list);
    }

    private static void list(StandInServer.Request r) throws Exception {
        JSONObject user = Accounts.byToken(r.param("token"));
        if (user == null) {
            r.json(new JSONObject().put("success", false).put("error", "Please log in again."));
            return;
        }
        JSONArray favorites = new JSONArray();
        synchronized (places) {
            for (JSONObject p : places) {
                if (user.optString("mobile").equals(p.optString("user"))) {
                    favorites.put(p);
                }
            }
        }
        r.json(new JSONObject().put("success", true).put("error", JSONObject.NULL).put("favorites", favorites));
    }
}
