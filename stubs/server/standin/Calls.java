package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in server pages: placing a call, its status, cancelling a taxi, choosing a driver (step 4).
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
 * A call placed here also keeps push (the caller's push id) and, per taxi, since (ms: when its
 * status began).
 *
 * THE CALL PROTOCOL (the app's side is MapContainerFragment, DriverChooseFragment,
 * DriverChooseActivity.CancelDriver). Modelled on the appointment request (tp=sa), the
 * calltype=call_v2 JSON posts and the fields of objects.CallResult / DriverElementsObj.
 *
 * 1. Place a call for now:
 *    GET client.aspx?cc=Android&tp=sc&cp=<mobile>&rnm=<street>&mn=<city>&rn=<road no>&cm=<note>
 *        &gx=<pickup lng µdeg>&gy=<pickup lat µdeg>&tn=<taxis>&calltype=call&token=<enc>[&dn=<destination>]
 *        &pn=<name>&vt=<car type id, -1 any>&push=<push id>&pass_no=<passengers>&drv_choice=<0|1>
 *        [&dest_lat=<µdeg>&dest_lng=<µdeg>]
 *    → {"Result":"OK","CallID":"<id>"}, or {"Result":"ERROR: <reason>"} (unknown token, no pickup).
 *    The call is dispatched at once: the tn nearest free taxis of the car type within
 *    ServerInfo.call_max_distance (Fleet.nearestFree) accept it (status 1). With drv_choice=1
 *    the nearest free taxis of the type (at most 3) offer instead (status 0, held for the call)
 *    until the user chooses one (4.). No free taxi: the call ends as "no_taxi".
 *    (A call for later is the appointment request tp=sa with dt, served by Appointments.)
 *
 * 2. Its status, asked every 2 s by the waiting map:
 *    GET client.aspx?calltype=call&tp=cs_json&token=<enc>&callid=<id>
 *    → {"Result":"OK","CallID":"<id>","status":"<offers|assigned|done|no_taxi|cancelled>",
 *       "taxis":[{"taxi_no":"125","plate_no":"IZH-1250","taxi_type":"Sedan","distance":"850 m",
 *                 "driver_id":"57","driver_phone":"+30…","taxi_status":1,"taxi_call_id":"<id>"}],
 *       "drivers":[{"FName","LName","DriverImage","TaxiImage","CarMake","TaxiModel","TaxiNo",
 *                   "DriverID","rate","isMan","smoker","asynodefta","pets","CreditCard","AcceptChecks"}]}
 *    taxis: the taxis serving the call (accepted and on, not cancelled; distance = to the
 *    pickup); drivers: the offers (status "offers" only). "done": every taxi has picked the user
 *    up (3) or finished (254). A call that isn't the token's → {"Result":"ERROR: no such call"}.
 *
 *    The fleet moves on by time, one step a second (worked out on each request of these pages,
 *    advance()): an accepted taxi drives 300 m a step toward the pickup; there it is arriving (2);
 *    two steps later it has picked the user up (3) and drives on to the destination (3 steps when
 *    there is none), where the trip is finished (254) and the taxi free again. On accepting and on
 *    arriving the caller gets a push (msgtype "0", message, taxiid, callid).
 *
 * 3. Cancel one taxi of a call (CancelTaxiDialog, a comment required):
 *    GET client.aspx?calltype=call&tp=cancel_taxi&token=<enc>&callid=<id>&taxi_no=<no>&driver_id=<id>&comments=<enc>
 *    → "OK": the taxi is released (status 255, comment kept, free again) and the user's
 *    canceledCalls counts it; a call with no taxi left is cancelled. "ERROR: <reason>" for a
 *    taxi not serving the call, one that has picked the user up already, or no comment.
 *
 * 4. Choose a driver (DriverChooseFragment), JSON POST:
 *    client.aspx?calltype=call_v2 {"tp":"select_driver","callid":<id>,"driver_id":<id>,"taxi_no":<no>,
 *    "calltype":"call_v2","token":"<enc>"} → {"error_code":0}: that taxi accepts (1), the other
 *    offers end and their taxis are free; {"error_code":1}: not an offer of that call (any more).
 *    Stop choosing (DriverChooseActivity.CancelDriver):
 *    client.aspx?calltype=call_v2 {"tp":"select_driver_cancel","cancel_type":<n>,"callid":<id>,…}
 *    → {"error_code":0}: the call is cancelled and its offers end.
 */
public class Calls {

    /** Every call, oldest first. */
    public static final List<JSONObject> calls = Collections.synchronizedList(new ArrayList<JSONObject>());

    private static final long STEP_MS = 1000;
    private static final double STEP_METRES = 300;
    private static final int MAX_OFFERS = 3;

    static void register(JSONObject data) {
        calls.clear();
        JSONArray seed = StandInServer.copy(data.optJSONArray("calls"));
        for (int i = 0; i < seed.length(); i++) {
            calls.add(seed.optJSONObject(i));
        }
        StandInServer.route("client.aspx:call:sc", Calls::place);
        StandInServer.route("client.aspx:call:cs_json", Calls::status);
        StandInServer.route("client.aspx:call:cancel_taxi", Calls::cancelTaxi);
        StandInServer.route("client.aspx:call_v2:select_driver", Calls::selectDriver);
        StandInServer.route("client.aspx:call_v2:select_driver_cancel", Calls::selectDriverCancel);
        Addresses.register(data);
    }

    /** The calls of a user (by mobile), oldest first. */
    public static List<JSONObject> of(String mobile) {
        return StandInServer.ofUser(calls, mobile);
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

    // ---------------------------------------------------------------- pages

    private static void place(StandInServer.Request r) throws Exception {
        JSONObject user = Accounts.byToken(r.param("token"));
        double lat = Math.round(r.number("gy", 0)) / 1E6;
        double lng = Math.round(r.number("gx", 0)) / 1E6;
        if (user == null) {
            r.json(new JSONObject().put("Result", "ERROR: not logged in"));
            return;
        }
        if (lat == 0 && lng == 0) {
            r.json(new JSONObject().put("Result", "ERROR: no pickup"));
            return;
        }
        JSONObject call = new JSONObject()
                .put("CallID", nextId())
                .put("user", user.optString("mobile"))
                .put("date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()))
                .put("RoadName", r.param("rnm", ""))
                .put("RoadNo", (int) r.number("rn", 0))
                .put("Municipality", r.param("mn", ""))
                .put("GeoX", String.format(Locale.US, "%.6f", lng))
                .put("GeoY", String.format(Locale.US, "%.6f", lat))
                .put("Destination", r.param("dn", ""))
                .put("IsRantevou", false)
                .put("pass_no", (int) r.number("pass_no", 1))
                .put("taxis_num", Math.max(1, (int) r.number("tn", 1)))
                .put("car_type", (int) r.number("vt", -1))
                .put("note", r.param("cm", ""))
                .put("push", r.param("push", user.optString("gcm")))
                .put("taxis", new JSONArray())
                .put("cancelled", false)
                .put("removed", false)
                .put("payment", "")
                .put("amount_calculated", 0)
                .put("ratings", new JSONObject());
        if (r.param("dest_lat") != null && r.param("dest_lng") != null) {
            call.put("dest_lat", Math.round(r.number("dest_lat", 0)) / 1E6).put("dest_lng", Math.round(r.number("dest_lng", 0)) / 1E6);
        }
        boolean choice = "1".equals(r.param("drv_choice"));
        int wanted = choice ? MAX_OFFERS : call.getInt("taxis_num");
        long now = System.currentTimeMillis();
        synchronized (calls) {
            advance();
            calls.add(call);
            for (JSONObject taxi : Fleet.nearestFree(lat, lng, wanted, call.getInt("car_type"))) {
                if (Fleet.assign(taxi.getInt("TaxiNo"), call.getString("CallID"))) {
                    call.getJSONArray("taxis").put(new JSONObject().put("TaxiNo", taxi.getInt("TaxiNo"))
                            .put("DriverID", taxi.getInt("DriverID")).put("status", choice ? 0 : 1).put("comment", "").put("since", now));
                    if (!choice) {
                        accepted(call, taxi);
                    }
                }
            }
        }
        r.json(new JSONObject().put("Result", "OK").put("CallID", call.getString("CallID")));
    }

    private static void status(StandInServer.Request r) throws Exception {
        JSONObject call = callOf(r);
        if (call == null) {
            r.json(new JSONObject().put("Result", "ERROR: no such call"));
            return;
        }
        JSONObject reply = new JSONObject().put("Result", "OK").put("CallID", call.getString("CallID"));
        JSONArray taxis = new JSONArray();
        JSONArray drivers = new JSONArray();
        boolean offers = false;
        boolean done = true;
        synchronized (calls) {
            advance();
            for (JSONObject t : serving(call)) {
                JSONObject taxi = Fleet.taxi(t.getInt("TaxiNo"));
                if (t.getInt("status") == 0) {
                    offers = true;
                    JSONObject offer = new JSONObject();
                    for (String key : new String[]{"FName", "LName", "DriverImage", "TaxiImage", "CarMake", "TaxiModel", "TaxiNo",
                            "DriverID", "rate", "isMan", "smoker", "asynodefta", "pets", "CreditCard", "AcceptChecks"}) {
                        offer.put(key, taxi.opt(key));
                    }
                    drivers.put(offer);
                    continue;
                }
                done &= t.getInt("status") >= 3;
                double metres = t.getInt("status") >= 3 ? 0 : Fleet.distance(taxi.getDouble("lat"), taxi.getDouble("lng"),
                        Double.parseDouble(call.getString("GeoY")), Double.parseDouble(call.getString("GeoX")));
                taxis.put(new JSONObject()
                        .put("taxi_no", String.valueOf(taxi.getInt("TaxiNo")))
                        .put("plate_no", taxi.optString("plate", "Unknown"))
                        .put("taxi_type", carTypeName(taxi.optInt("car_id", -1)))
                        .put("distance", metres < 1000 ? Math.round(metres) + " m" : String.format(Locale.US, "%.1f km", metres / 1000))
                        .put("driver_id", String.valueOf(taxi.getInt("DriverID")))
                        .put("driver_phone", taxi.optString("phone", ""))
                        .put("taxi_status", t.getInt("status"))
                        .put("taxi_call_id", call.getString("CallID")));
            }
        }
        String status = call.optBoolean("cancelled") ? "cancelled" : offers ? "offers"
                : taxis.length() == 0 ? "no_taxi" : done ? "done" : "assigned";
        r.json(reply.put("status", status).put("taxis", taxis).put("drivers", drivers));
    }

    private static void cancelTaxi(StandInServer.Request r) throws Exception {
        JSONObject call = callOf(r);
        String comment = r.param("comments", "").trim();
        if (call == null) {
            r.text("ERROR: no such call");
            return;
        }
        if (comment.isEmpty()) {
            r.text("ERROR: a reason is required");
            return;
        }
        synchronized (calls) {
            advance();
            JSONObject t = taxiOf(call, (int) r.number("taxi_no", -1));
            if (t == null || t.getInt("status") == 0) {
                r.text("ERROR: this taxi does not serve the call");
                return;
            }
            if (t.getInt("status") >= 3) {
                r.text("ERROR: the taxi has picked you up already");
                return;
            }
            t.put("status", 255).put("comment", comment).put("since", System.currentTimeMillis());
            Fleet.free(t.getInt("TaxiNo"));
            JSONObject user = Accounts.byToken(r.param("token"));
            user.put("canceledCalls", user.optInt("canceledCalls", 0) + 1);
            if (serving(call).isEmpty()) {
                call.put("cancelled", true);
            }
        }
        r.text("OK");
    }

    private static void selectDriver(StandInServer.Request r) throws Exception {
        JSONObject call = callOf(r);
        int taxiNo = (int) r.number("taxi_no", -1);
        synchronized (calls) {
            advance();
            JSONObject chosen = call == null ? null : taxiOf(call, taxiNo);
            if (chosen == null || chosen.getInt("status") != 0 || chosen.getInt("DriverID") != (int) r.number("driver_id", -1)) {
                r.json(new JSONObject().put("error_code", 1));
                return;
            }
            dropOffers(call, taxiNo);
            chosen.put("status", 1).put("since", System.currentTimeMillis());
            accepted(call, Fleet.taxi(taxiNo));
        }
        r.json(new JSONObject().put("error_code", 0));
    }

    private static void selectDriverCancel(StandInServer.Request r) throws Exception {
        JSONObject call = callOf(r);
        if (call == null) {
            r.json(new JSONObject().put("error_code", 1));
            return;
        }
        synchronized (calls) {
            dropOffers(call, -1);
            if (serving(call).isEmpty()) {
                call.put("cancelled", true);
            }
        }
        r.json(new JSONObject().put("error_code", 0));
    }

    // ---------------------------------------------------------------- the fleet at work

    /** Moves every live call on to now, one step a second. Other pages may call it before reading calls. */
    public static void advance() {
        long now = System.currentTimeMillis();
        synchronized (calls) {
            try {
                for (JSONObject call : calls) {
                    JSONArray taxis = call.optJSONArray("taxis");
                    for (int i = 0; taxis != null && i < taxis.length(); i++) {
                        JSONObject t = taxis.getJSONObject(i);
                        while (t.has("since") && t.getLong("since") + STEP_MS <= now && step(call, t)) {
                            t.put("since", t.getLong("since") + STEP_MS);
                        }
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** One step of a taxi on a call; false when it has nothing to do. */
    private static boolean step(JSONObject call, JSONObject t) throws JSONException {
        int status = t.getInt("status");
        int taxiNo = t.getInt("TaxiNo");
        if (status == 1) {
            History.trackTaxi(call.getString("CallID"), "p", taxiNo);
            double left = Fleet.stepToward(taxiNo, Double.parseDouble(call.getString("GeoY")), Double.parseDouble(call.getString("GeoX")), STEP_METRES);
            History.trackTaxi(call.getString("CallID"), "p", taxiNo);
            if (left == 0) {
                t.put("status", 2).put("steps", 0);
                push(call, taxiNo, "Taxi " + taxiNo + " has arrived at " + call.optString("RoadName") + ".");
            }
        } else if (status == 2) {
            t.put("steps", t.optInt("steps") + 1);
            if (t.getInt("steps") >= 2) {
                t.put("status", 3).put("steps", 0);
            }
        } else if (status == 3) {
            t.put("steps", t.optInt("steps") + 1);
            History.trackTaxi(call.getString("CallID"), "d", taxiNo);
            boolean arrived = call.has("dest_lat")
                    ? Fleet.stepToward(taxiNo, call.getDouble("dest_lat"), call.getDouble("dest_lng"), STEP_METRES) == 0
                    : t.getInt("steps") >= 3;
            History.trackTaxi(call.getString("CallID"), "d", taxiNo);
            if (arrived) {
                t.put("status", 254);
                Fleet.free(taxiNo);
            }
        } else {
            return false;
        }
        return true;
    }

    private static void accepted(JSONObject call, JSONObject taxi) throws JSONException {
        double metres = Fleet.distance(taxi.getDouble("lat"), taxi.getDouble("lng"),
                Double.parseDouble(call.getString("GeoY")), Double.parseDouble(call.getString("GeoX")));
        push(call, taxi.getInt("TaxiNo"), "Taxi " + taxi.getInt("TaxiNo") + " (" + taxi.optString("plate") + ") accepted your call and will be there in about "
                + Math.max(1, Fleet.estTime(metres) / 60) + " min.");
    }

    private static void push(JSONObject call, int taxiNo, String message) throws JSONException {
        Map<String, String> extras = new HashMap<>();
        extras.put("message", message);
        extras.put("msgtype", "0");
        extras.put("taxiid", String.valueOf(taxiNo));
        extras.put("callid", call.getString("CallID"));
        Push.send(call.optString("push"), extras);
    }

    /** Ends the call's offers (all, or all but the taxi kept) and frees their taxis. */
    private static void dropOffers(JSONObject call, int keep) throws JSONException {
        JSONArray taxis = call.getJSONArray("taxis");
        for (int i = taxis.length() - 1; i >= 0; i--) {
            JSONObject t = taxis.getJSONObject(i);
            if (t.getInt("status") == 0 && t.getInt("TaxiNo") != keep) {
                Fleet.free(t.getInt("TaxiNo"));
                taxis.remove(i);
            }
        }
    }

    /** The taxis offering, coming or having come for the call (not cancelled). */
    private static List<JSONObject> serving(JSONObject call) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray taxis = call.getJSONArray("taxis");
        for (int i = 0; i < taxis.length(); i++) {
            if (taxis.getJSONObject(i).getInt("status") != 255) {
                out.add(taxis.getJSONObject(i));
            }
        }
        return out;
    }

    private static JSONObject taxiOf(JSONObject call, int taxiNo) throws JSONException {
        for (JSONObject t : serving(call)) {
            if (t.getInt("TaxiNo") == taxiNo) {
                return t;
            }
        }
        return null;
    }

    /** The call named by callid, if it is the token's user's. */
    private static JSONObject callOf(StandInServer.Request r) {
        JSONObject user = Accounts.byToken(r.param("token"));
        return user == null ? null : History.callOf(user, String.valueOf(Math.round(r.number("callid", -1))));
    }

    private static String carTypeName(int carId) throws JSONException {
        JSONArray types = Fleet.carTypes();
        for (int i = 0; i < types.length(); i++) {
            if (types.getJSONObject(i).optInt("car_id") == carId) {
                return types.getJSONObject(i).optString("name");
            }
        }
        return "Unknown";
    }

    private static String nextId() {
        long max = 1000;
        synchronized (calls) {
            for (JSONObject c : calls) {
                try {
                    max = Math.max(max, Long.parseLong(c.optString("CallID")));
                } catch (NumberFormatException ignored) {
                    // not a number: doesn't count
                }
            }
        }
        return String.valueOf(max + 1);
    }
}
