package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in server pages: call history, ratings, removing calls, favourite/blocked drivers, trip
 * tracks (step 6). The calls are the shared calls store (Calls.calls, its record format at the top
 * of Calls); the drivers and taxis are the fleet's (Fleet). Requests, as the app sends them:
 *
 *   client.aspx?calltype=call&tp=lc&callid=-1&token&top=n
 *       the user's calls not removed, newest first, at most top:
 *       {"status":"OK","Calls":[{CallID, date, RoadName, RoadNo, Municipality, IsRantevou, Result,
 *        Destination, rating_driver, rating_taxi, payment, amount_calculated, GeoX, GeoY}]}.
 *       Result is "Cancelled" for a cancelled call, else "Taxi" followed by the taxi label
 *       (TaxiNo + TaxiShift) of each taxi that took the call (status 1, 2, 3 or 254), or "" while
 *       none has. rating_driver/rating_taxi are the ratings given to the first of those drivers
 *       (the one the app offers for rating), "" while not rated.
 *   client.aspx?calltype=rate&token&callid&email&action=get
 *       text: "OK" then one CRLF line per driver who took the call:
 *       DriverID~FName LName~taxi label~average driver rating~average car rating (all calls).
 *       "ERROR" for a call not the user's.
 *   client.aspx?calltype=rate&token&driverId&callid&taxino&email&ratingTaxi&ratingDriver&action=set
 *       stores the ratings (1..5) of that driver on that call: "OK", else "ERROR".
 *   POST client.aspx?calltype=call_v2, JSON {tp:"remove_call", callID, calltype, token}
 *       marks the user's call removed from the history: {"error_code":0}; not found: 1.
 *   UserDriverFav.aspx?tp=get&token
 *       {"error_code":0,"drivers":[{restrict_type, DriverID, TaxiNo, TaxiShift, FName, LName,
 *        alias, cmnt}]}: the user's restrictions, 10 blocked, 11 favourite.
 *   UserDriverFav.aspx?tp=upd&type=10|11|-1&DriverID&token[&cmnt][&alias]
 *       10/11 sets the driver's restriction (an alias or comment not sent keeps the stored one;
 *       a new one's alias is "<taxi label>_<FName>"), -1 removes it: {"error_code":0};
 *       a driver not in the fleet: {"error_code":2}; an unknown token: {"error_code":-1}.
 *   Tracks/<yyyy>/<M>/<D>/<CallID>_p.txt and _d.txt
 *       the recorded track of a call of that day (p: the taxi to the pickup, d: the trip) as an
 *       encoded polyline (precision 1e5), 404 when none was recorded.
 *   directions/v5/mapbox/driving/<lon>,<lat>;<lon>,<lat>.json?... (R.string.map_route)
 *       the directions fallback: {"code":"Ok","routes":[{"geometry":{"coordinates":[[lon,lat],...]},
 *       "distance", "duration"}]}, a straight line cut in ten legs.
 *
 * Tracks of live calls: the call pages (Calls.step) add each position of a call's taxi with
 * History.trackTaxi(callId, "p" while it comes to the pickup | "d" while it carries the user, taxiNo).
 * Every page here first moves the live calls on to now (Calls.advance).
 *
 * Data (stubs/data/history.json): "calls" (past calls, into the calls store), "restrictions"
 * {mobile: [{DriverID, restrict_type, alias, cmnt}]}, "tracks" {CallID: {"p": [[lat,lng],...],
 * "d": [...]}}.
 */
public class History {

    /** Restrictions by user mobile: DriverID -> {DriverID, restrict_type, alias, cmnt}. */
    static final Map<String, Map<Integer, JSONObject>> restrictions = Collections.synchronizedMap(new HashMap<String, Map<Integer, JSONObject>>());
    /** Recorded tracks by CallID: "p"/"d" -> [[lat, lng], ...]. */
    public static final Map<String, JSONObject> tracks = Collections.synchronizedMap(new HashMap<String, JSONObject>());

    static void register(JSONObject data) {
        restrictions.clear();
        tracks.clear();
        try {
            JSONObject seed = new JSONObject(data.optJSONObject("restrictions") == null ? "{}" : data.optJSONObject("restrictions").toString());
            for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
                String mobile = it.next();
                JSONArray list = seed.getJSONArray(mobile);
                for (int i = 0; i < list.length(); i++) {
                    JSONObject r = list.getJSONObject(i);
                    restrictionsOf(mobile).put(r.getInt("DriverID"), r);
                }
            }
            JSONObject t = data.optJSONObject("tracks");
            if (t != null) {
                for (Iterator<String> it = t.keys(); it.hasNext(); ) {
                    String id = it.next();
                    tracks.put(id, new JSONObject(t.getJSONObject(id).toString()));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("history data", e);
        }
        StandInServer.route("client.aspx:call:lc", History::list);
        StandInServer.route("client.aspx:rate", History::rate);
        StandInServer.route("client.aspx:call_v2:remove_call", History::remove);
        StandInServer.route("UserDriverFav.aspx::get", History::restrictionsGet);
        StandInServer.route("UserDriverFav.aspx::upd", History::restrictionsUpdate);
        StandInServer.route("prefix:/Tracks/", History::track);
        StandInServer.route("prefix:/directions/v5/mapbox/driving/", History::directions);
    }

    static Map<Integer, JSONObject> restrictionsOf(String mobile) {
        synchronized (restrictions) {
            Map<Integer, JSONObject> m = restrictions.get(mobile);
            if (m == null) {
                m = new LinkedHashMap<>();
                restrictions.put(mobile, m);
            }
            return m;
        }
    }

    /**
     * Records where the taxi of a live call is now (the call pages, as it moves): kind "p" on its
     * way to the pickup, "d" on the trip. A point equal to the last one is not repeated.
     */
    public static void trackTaxi(String callId, String kind, int taxiNo) {
        JSONObject taxi = Fleet.taxi(taxiNo);
        if (taxi == null) {
            return;
        }
        synchronized (tracks) {
            try {
                JSONObject t = tracks.get(callId);
                if (t == null) {
                    t = new JSONObject();
                    tracks.put(callId, t);
                }
                if (t.optJSONArray(kind) == null) {
                    t.put(kind, new JSONArray());
                }
                JSONArray points = t.getJSONArray(kind);
                JSONArray last = points.length() == 0 ? null : points.getJSONArray(points.length() - 1);
                if (last == null || last.getDouble(0) != taxi.getDouble("lat") || last.getDouble(1) != taxi.getDouble("lng")) {
                    points.put(new JSONArray().put(taxi.getDouble("lat")).put(taxi.getDouble("lng")));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A user's restriction of a driver ({DriverID, restrict_type, alias, cmnt}), or null. */
    public static JSONObject restriction(String mobile, int driverId) {
        return restrictionsOf(mobile).get(driverId);
    }

    /** The taxis that took the call (accepted, on the way, picked up or finished), in order. */
    static List<JSONObject> served(JSONObject call) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray taxis = call.optJSONArray("taxis");
        for (int i = 0; taxis != null && i < taxis.length(); i++) {
            int status = taxis.optJSONObject(i).optInt("status");
            if (status == 1 || status == 2 || status == 3 || status == 254) {
                out.add(taxis.optJSONObject(i));
            }
        }
        return out;
    }

    /** "125" or "125A": the taxi number and its shift, as the app matches it. */
    static String label(JSONObject driver) {
        return driver.optInt("TaxiNo") + driver.optString("TaxiShift", " ").trim();
    }

    /** The user's call, or null. */
    static JSONObject callOf(JSONObject user, String callId) {
        JSONObject call = callId == null ? null : Calls.byId(callId.trim());
        return call != null && call.optString("user").equals(user.optString("mobile")) ? call : null;
    }

    private static void list(StandInServer.Request r) throws Exception {
        Calls.advance();
        JSONObject user = Accounts.byToken(r.param("token"));
        if (user == null) {
            r.json(new JSONObject().put("status", "ERROR").put("Calls", new JSONArray()));
            return;
        }
        List<JSONObject> calls = Calls.of(user.optString("mobile"));
        Collections.reverse(calls);
        int top = (int) r.number("top", 10);
        JSONArray out = new JSONArray();
        for (JSONObject c : calls) {
            if (c.optBoolean("removed") || out.length() >= top) {
                continue;
            }
            List<JSONObject> taxis = served(c);
            StringBuilder result = new StringBuilder();
            if (c.optBoolean("cancelled")) {
                result.append("Cancelled");
            } else if (!taxis.isEmpty()) {
                result.append("Taxi");
                for (JSONObject t : taxis) {
                    JSONObject driver = Fleet.byDriver(t.optInt("DriverID"));
                    result.append(' ').append(driver != null ? label(driver) : String.valueOf(t.optInt("TaxiNo")));
                }
            }
            JSONObject rating = taxis.isEmpty() ? null : c.optJSONObject("ratings") == null ? null
                    : c.optJSONObject("ratings").optJSONObject(String.valueOf(taxis.get(0).optInt("DriverID")));
            out.put(new JSONObject()
                    .put("CallID", c.optString("CallID"))
                    .put("date", c.optString("date"))
                    .put("RoadName", c.optString("RoadName"))
                    .put("RoadNo", c.optInt("RoadNo"))
                    .put("Municipality", c.optString("Municipality"))
                    .put("IsRantevou", c.optBoolean("IsRantevou"))
                    .put("Result", result.toString())
                    .put("Destination", c.optString("Destination"))
                    .put("rating_driver", rating == null ? "" : String.valueOf(rating.optInt("driver")))
                    .put("rating_taxi", rating == null ? "" : String.valueOf(rating.optInt("car")))
                    .put("payment", c.optString("payment"))
                    .put("amount_calculated", c.optDouble("amount_calculated", 0))
                    .put("GeoX", c.optString("GeoX"))
                    .put("GeoY", c.optString("GeoY")));
        }
        r.json(new JSONObject().put("status", "OK").put("Calls", out));
    }

    private static void rate(StandInServer.Request r) throws Exception {
        Calls.advance();
        JSONObject user = Accounts.byToken(r.param("token"));
        JSONObject call = user == null ? null : callOf(user, r.param("callid"));
        if (call == null) {
            r.text("ERROR");
            return;
        }
        if ("set".equals(r.param("action"))) {
            int driverId = (int) r.number("driverId", -1);
            int driverRating = (int) r.number("ratingDriver", 0);
            int carRating = (int) r.number("ratingTaxi", 0);
            boolean took = false;
            for (JSONObject t : served(call)) {
                took |= t.optInt("DriverID") == driverId;
            }
            if (!took || driverRating < 1 || driverRating > 5 || carRating < 1 || carRating > 5) {
                r.text("ERROR");
                return;
            }
            synchronized (Calls.calls) {
                if (call.optJSONObject("ratings") == null) {
                    call.put("ratings", new JSONObject());
                }
                call.getJSONObject("ratings").put(String.valueOf(driverId), new JSONObject().put("driver", driverRating).put("car", carRating));
            }
            r.text("OK");
            return;
        }
        StringBuilder out = new StringBuilder("OK\r\n");
        if (!call.optBoolean("cancelled")) {
            for (JSONObject t : served(call)) {
                JSONObject d = Fleet.byDriver(t.optInt("DriverID"));
                if (d == null) {
                    continue;
                }
                double[] avg = averages(d.optInt("DriverID"));
                out.append(d.optInt("DriverID")).append('~').append(d.optString("FName")).append(' ').append(d.optString("LName"))
                        .append('~').append(label(d))
                        .append('~').append(String.format(Locale.US, "%.1f", avg[0]))
                        .append('~').append(String.format(Locale.US, "%.1f", avg[1])).append("\r\n");
            }
        }
        r.text(out.toString());
    }

    /** A driver's average driver and car ratings over every call, 0 when never rated. */
    static double[] averages(int driverId) {
        double driver = 0, car = 0;
        int n = 0;
        synchronized (Calls.calls) {
            for (JSONObject c : Calls.calls) {
                JSONObject given = c.optJSONObject("ratings") == null ? null : c.optJSONObject("ratings").optJSONObject(String.valueOf(driverId));
                if (given != null) {
                    driver += given.optInt("driver");
                    car += given.optInt("car");
                    n++;
                }
            }
        }
        return n == 0 ? new double[]{0, 0} : new double[]{driver / n, car / n};
    }

    private static void remove(StandInServer.Request r) throws Exception {
        Calls.advance();
        JSONObject user = Accounts.byToken(r.param("token"));
        JSONObject call = user == null ? null : callOf(user, r.param("callID"));
        if (call == null) {
            r.json(new JSONObject().put("error_code", 1));
            return;
        }
        call.put("removed", true);
        r.json(new JSONObject().put("error_code", 0));
    }

    private static void restrictionsGet(StandInServer.Request r) throws Exception {
        JSONObject user = Accounts.byToken(r.param("token"));
        if (user == null) {
            r.json(new JSONObject().put("error_code", -1));
            return;
        }
        JSONArray out = new JSONArray();
        Map<Integer, JSONObject> mine = restrictionsOf(user.optString("mobile"));
        synchronized (restrictions) {
            for (JSONObject x : mine.values()) {
                JSONObject d = Fleet.byDriver(x.optInt("DriverID"));
                if (d == null) {
                    continue;
                }
                out.put(new JSONObject()
                        .put("restrict_type", x.optInt("restrict_type"))
                        .put("DriverID", d.optInt("DriverID"))
                        .put("TaxiNo", d.optInt("TaxiNo"))
                        .put("TaxiShift", d.optString("TaxiShift", " "))
                        .put("FName", d.optString("FName"))
                        .put("LName", d.optString("LName"))
                        .put("alias", x.optString("alias"))
                        .put("cmnt", x.optString("cmnt")));
            }
        }
        r.json(new JSONObject().put("error_code", 0).put("drivers", out));
    }

    private static void restrictionsUpdate(StandInServer.Request r) throws Exception {
        JSONObject user = Accounts.byToken(r.param("token"));
        if (user == null) {
            r.json(new JSONObject().put("error_code", -1));
            return;
        }
        int driverId = (int) r.number("DriverID", -1);
        int type = (int) r.number("type", 0);
        JSONObject d = Fleet.byDriver(driverId);
        if (d == null || (type != 10 && type != 11 && type != -1)) {
            r.json(new JSONObject().put("error_code", 2));
            return;
        }
        Map<Integer, JSONObject> mine = restrictionsOf(user.optString("mobile"));
        synchronized (restrictions) {
            if (type == -1) {
                mine.remove(driverId);
            } else {
                JSONObject x = mine.get(driverId);
                if (x == null) {
                    x = new JSONObject().put("DriverID", driverId).put("alias", label(d) + "_" + d.optString("FName")).put("cmnt", "");
                    mine.put(driverId, x);
                }
                x.put("restrict_type", type);
                if (r.param("alias") != null && !r.param("alias").isEmpty()) {
                    x.put("alias", r.param("alias"));
                }
                if (r.param("cmnt") != null) {
                    x.put("cmnt", r.param("cmnt"));
                }
            }
        }
        r.json(new JSONObject().put("error_code", 0));
    }

    /** /Tracks/<yyyy>/<M>/<D>/<CallID>_p.txt or _d.txt */
    private static void track(StandInServer.Request r) throws Exception {
        Calls.advance();
        String[] parts = r.path.split("/");
        JSONObject call = null;
        JSONArray points = null;
        if (parts.length == 6 && parts[5].matches("[^_]+_[pd]\\.txt")) {
            String callId = parts[5].substring(0, parts[5].indexOf('_'));
            String kind = parts[5].substring(parts[5].indexOf('_') + 1, parts[5].indexOf('_') + 2);
            call = Calls.byId(callId);
            JSONObject recorded = tracks.get(callId);
            String[] day = call == null ? new String[0] : call.optString("date").split("T")[0].split("-");
            if (recorded != null && day.length == 3 && parts[2].equals(day[0])
                    && parts[3].equals(String.valueOf(Integer.parseInt(day[1]))) && parts[4].equals(String.valueOf(Integer.parseInt(day[2])))) {
                points = recorded.optJSONArray(kind);
            }
        }
        if (points == null) {
            r.status(404, "text/plain", "no track");
            return;
        }
        r.text(encode(points));
    }

    /** The encoded polyline format (precision 1e5) of [[lat, lng], ...]. */
    static String encode(JSONArray points) throws Exception {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (int i = 0; i < points.length(); i++) {
            long lat = Math.round(points.getJSONArray(i).getDouble(0) * 1e5);
            long lng = Math.round(points.getJSONArray(i).getDouble(1) * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long v, StringBuilder out) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    /** directions/v5/mapbox/driving/<lon>,<lat>;<lon>,<lat>.json */
    private static void directions(StandInServer.Request r) throws Exception {
        String[] ends = r.path.substring(r.path.lastIndexOf('/') + 1).replace(".json", "").split(";");
        if (ends.length != 2) {
            r.json(new JSONObject().put("code", "InvalidInput").put("routes", new JSONArray()));
            return;
        }
        double lon1 = Double.parseDouble(ends[0].split(",")[0]), lat1 = Double.parseDouble(ends[0].split(",")[1]);
        double lon2 = Double.parseDouble(ends[1].split(",")[0]), lat2 = Double.parseDouble(ends[1].split(",")[1]);
        JSONArray coordinates = new JSONArray();
        for (int i = 0; i <= 10; i++) {
            coordinates.put(new JSONArray().put(lon1 + (lon2 - lon1) * i / 10).put(lat1 + (lat2 - lat1) * i / 10));
        }
        double km = Math.hypot((lat2 - lat1) * 111.2, (lon2 - lon1) * 111.2 * Math.cos(Math.toRadians(lat1)));
        r.json(new JSONObject().put("code", "Ok").put("routes", new JSONArray().put(new JSONObject()
                .put("geometry", new JSONObject().put("type", "LineString").put("coordinates", coordinates))
                .put("distance", km * 1000).put("duration", km / 30 * 3600))));
    }
}
