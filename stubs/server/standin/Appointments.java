package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in server pages: appointments, taxis booked for later (step 8). client.aspx, calltype=call:
 *
 *   tp=sa      book (no appid: AppointmentFragment, and the call form's "later" through
 *              MapContainerFragment.place_call) or move (appid: AppointmentsFragment.edit_appointment)
 *              an appointment of the token's user: cp, rnm (pickup street), mn (area), rn (street no),
 *              cm (note), gx, gy (pickup lon/lat x1e6), tn (taxis), dn (destination text), dest_lat,
 *              dest_lng (x1e6, when geocoded), pn (name), vt (car type, -1 any), push (gcm id),
 *              pass_no, dt ("yyyy/MM/dd HH:mm[:ss]", local time).
 *              Answers text "OK\r\n<appID>", as the app reads it; refused: "ERROR\r\n<reason>" (unknown
 *              token, no pickup, no date or a past one, not the user's appointment, already processed).
 *              A move takes the new date and the fields the list gave the app and it sends back
 *              (rnm, cm, gx, gy, tn, dn); mn, vt and pass_no, which it sends without knowing them, stay.
 *   tp=la_json the user's appointments dated sd..ed ("yyyy/MM/dd HH:mm:ss"), oldest first; appstatus
 *              0 = scheduled only, -1 = any: {"resultCode":0,"List":[{appID, date
 *              ("yyyy-MM-ddTHH:mm:ss"), geoX, geoY, Destination, Comments, Name, Phone, Address, VehNo,
 *              status, RoadNo}]} (strings, RoadNo int); an unknown token gets resultCode 1.
 *   tp=ca      aid: cancels the user's scheduled appointment (it is gone): "OK"; else "ERROR\r\n<reason>".
 *
 * Status "0" scheduled; "1" processed once its time has come (the centre has sent the taxi then).
 * State: one record per appointment, the list's fields plus user (mobile), Municipality, dest_lat,
 * dest_lng, pass_no, car_type, push; seeded from the data's "appointments" array, whose entries give
 * their user's mobile and their time as "hoursFromNow" (so a seed stays past or future).
 */
public class Appointments {

    public static final List<JSONObject> appointments = Collections.synchronizedList(new ArrayList<JSONObject>());
    private static int nextId;

    static void register(JSONObject data) {
        appointments.clear();
        nextId = 501;
        JSONArray seed = StandInServer.copy(data.optJSONArray("appointments"));
        try {
            for (int i = 0; i < seed.length(); i++) {
                JSONObject a = seed.getJSONObject(i);
                a.put("appID", String.valueOf(nextId++));
                a.put("date", format(new Date(System.currentTimeMillis() + (long) (a.getDouble("hoursFromNow") * 3600_000))));
                a.remove("hoursFromNow");
                appointments.add(a);
            }
        } catch (Exception e) {
            throw new IllegalStateException("stubs/data/appointments.json: " + e.getMessage(), e);
        }
        StandInServer.route("client.aspx:call:sa", Appointments::save);
        StandInServer.route("client.aspx:call:la_json", Appointments::list);
        StandInServer.route("client.aspx:call:ca", Appointments::cancel);
    }

    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(date);
    }

    /** "yyyy/MM/dd HH:mm" with or without seconds; null when it isn't one. */
    private static Date parse(String date) {
        if (date == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(date.trim().length() > 16 ? "yyyy/MM/dd HH:mm:ss" : "yyyy/MM/dd HH:mm", Locale.US).parse(date.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    private static Date dateOf(JSONObject a) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(a.getString("date"));
    }

    private static String status(JSONObject a) throws Exception {
        return dateOf(a).getTime() > System.currentTimeMillis() ? "0" : "1";
    }

    private static JSONObject of(JSONObject user, String appId) {
        synchronized (appointments) {
            for (JSONObject a : appointments) {
                if (a.optString("appID").equals(appId) && a.optString("user").equals(user.optString("mobile"))) {
                    return a;
                }
            }
        }
        return null;
    }

    private static String micro(StandInServer.Request r, String name) {
        return String.valueOf(Math.round(r.number(name, 0)));
    }

    private static void save(StandInServer.Request r) throws Exception {
        JSONObject user = Accounts.byToken(r.param("token"));
        Date date = parse(r.param("dt"));
        String appId = r.param("appid");
        JSONObject a = appId == null ? new JSONObject() : user == null ? null : of(user, appId);
        if (user == null) {
            r.text("ERROR\r\nunknown token");
        } else if (a == null) {
            r.text("ERROR\r\nno such appointment");
        } else if (appId != null && status(a).equals("1")) {
            r.text("ERROR\r\nalready processed");
        } else if (r.param("rnm", "").isEmpty() || r.number("gx", 0) == 0 || r.number("gy", 0) == 0) {
            r.text("ERROR\r\nno pickup address");
        } else if (date == null || date.getTime() <= System.currentTimeMillis()) {
            r.text("ERROR\r\nno date, or a past one");
        } else {
            a.put("date", format(date));
            a.put("Address", r.param("rnm"));
            a.put("Comments", r.param("cm", ""));
            a.put("geoX", micro(r, "gx"));
            a.put("geoY", micro(r, "gy"));
            a.put("VehNo", String.valueOf((int) r.number("tn", 1)));
            a.put("Destination", r.param("dn", ""));
            if (appId == null) {
                a.put("user", user.getString("mobile"));
                a.put("Municipality", r.param("mn", ""));
                a.put("RoadNo", (int) r.number("rn", 0));
                a.put("Name", r.param("pn", ""));
                a.put("Phone", r.param("cp", user.getString("mobile")));
                a.put("pass_no", (int) r.number("pass_no", 1));
                a.put("car_type", (int) r.number("vt", -1));
                a.put("push", r.param("push", ""));
                if (r.param("dest_lat") != null) {
                    a.put("dest_lat", micro(r, "dest_lat"));
                    a.put("dest_lng", micro(r, "dest_lng"));
                }
                synchronized (appointments) {
                    a.put("appID", String.valueOf(nextId++));
                    appointments.add(a);
                }
            }
            r.text("OK\r\n" + a.getString("appID"));
        }
    }

    private static void list(StandInServer.Request r) throws Exception {
        JSONObject user = Accounts.byToken(r.param("token"));
        if (user == null) {
            r.json(new JSONObject().put("resultCode", 1).put("List", new JSONArray()));
            return;
        }
        Date from = parse(r.param("sd"));
        Date to = parse(r.param("ed"));
        boolean scheduledOnly = r.param("appstatus", "-1").equals("0");
        List<JSONObject> found = new ArrayList<>();
        synchronized (appointments) {
            for (JSONObject a : appointments) {
                Date date = dateOf(a);
                if (a.optString("user").equals(user.optString("mobile"))
                        && (from == null || !date.before(from)) && (to == null || !date.after(to))
                        && (!scheduledOnly || status(a).equals("0"))) {
                    found.add(a);
                }
            }
        }
        found.sort((x, y) -> x.optString("date").compareTo(y.optString("date")));
        JSONArray list = new JSONArray();
        for (JSONObject a : found) {
            list.put(new JSONObject().put("appID", a.getString("appID")).put("date", a.getString("date"))
                    .put("geoX", a.getString("geoX")).put("geoY", a.getString("geoY"))
                    .put("Destination", a.optString("Destination")).put("Comments", a.optString("Comments"))
                    .put("Name", a.optString("Name")).put("Phone", a.optString("Phone"))
                    .put("Address", a.getString("Address")).put("VehNo", a.optString("VehNo", "1"))
                    .put("status", status(a)).put("RoadNo", a.optInt("RoadNo")));
        }
        r.json(new JSONObject().put("resultCode", 0).put("List", list));
    }

    private static void cancel(StandInServer.Request r) throws Exception {
        JSONObject user = Accounts.byToken(r.param("token"));
        JSONObject a = user == null ? null : of(user, r.param("aid", ""));
        if (a == null) {
            r.text("ERROR\r\nno such appointment");
        } else if (status(a).equals("1")) {
            r.text("ERROR\r\nalready processed");
        } else {
            appointments.remove(a);
            r.text("OK");
        }
    }
}
