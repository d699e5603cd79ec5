package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in server pages: placing a call, its status, cancelling, choosing a driver (step 4).
 *
 * The calls store is shared with the history, payment and message pages. One record per call
 * (a JSONObject), seeded from the data files' "calls" array (past calls) and added to by the call
 * pages:
 *   CallID (string), user (the caller's mobile), date ("yyyy-MM-ddTHH:mm:ss", local time),
 *   RoadName, RoadNo (int), Municipality, GeoX, GeoY (pickup lon/lat, degrees, strings with 6
 *   decimals), Destination, dest_lat, dest_lng (degrees, or absent), IsRantevou (false),
 *   pass_no, taxis_num, car_type (int, -1 = any), note,
 *   taxis: [{TaxiNo (int), DriverID (int), status (int: 0 offered, 1 accepted, 2 arriving,
 *            3 picked up, 254 finished, 255 cancelled), comment (cancel comment)}],
 *   cancelled (bool), removed (bool: removed from the history by the user),
 *   payment (string: "" or the paid JSON text), amount_calculated (number),
 *   ratings: {"<DriverID>": {"driver": n, "car": n}}.
 */
public class Calls {

    /** Every call, oldest first. */
    public static final List<JSONObject> calls = Collections.synchronizedList(new ArrayList<JSONObject>());

    static void register(JSONObject data) {
        calls.clear();
        JSONArray seed = StandInServer.copy(data.optJSONArray("calls"));
        for (int i = 0; i < seed.length(); i++) {
            calls.add(seed.optJSONObject(i));
        }
    }

    /** The calls of a user (by mobile), oldest first. */
    public static List<JSONObject> of(String mobile) {
        List<JSONObject> out = new ArrayList<>();
        synchronized (calls) {
            for (JSONObject c : calls) {
                if (mobile.equals(c.optString("user"))) {
                    out.add(c);
                }
            }
        }
        return out;
    }

    public static JSONObject byId(String callId) {
        synchronized (calls) {
            for (JSONObject c : calls) {
                if (c.optString("CallID").equals(callId)) {
                    return c;
                }
            }
        }
        return null;
    }
}
