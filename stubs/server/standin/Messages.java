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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in server pages: messages to and from drivers (step 5).
 *
 * THE MESSAGE PROTOCOL (the app's side is misc.SendMessage, messages.MessagesService and
 * gcm.GcmIntentService). Modelled on the call pages (tp=cancel_taxi's text reply) and the push
 * keys GcmIntentService reads.
 *
 * 1. The user writes to taxis (MapContainerFragment.send_message_to_driver, PaySuccess):
 *    GET client.aspx?calltype=call&tp=msg&token=<enc>&taxis=<taxi nos, comma-joined>&msg=<enc text>
 *    (a taxi no as the live call shows it, "210", or as the history does, with its shift: "210A")
 *    → "OK": the message is recorded for each taxi's driver, on the latest call of the user that
 *    taxi accepted (the running one, or the last one it served). "ERROR: <reason>" and nothing
 *    recorded: unknown token, empty text, a taxi that never served the user.
 *    Each driver answers REPLY_MS later: a message to the user, stored unread, and a push to the
 *    user's push id, msgtype "3" {message, msgtype, taxiid, callid, messageID}. The answer follows
 *    the taxi's state on that call: coming, waiting outside, or the trip over.
 *
 * 2. The messages drivers sent to the user (messages.MessagesHandler.getMessages):
 *    GET client.aspx?calltype=driver_msg_get&token=T
 *    → {"success":true,"error":null,"messages":[{"id":7,"taxiid":"125","callid":"1001",
 *        "message":"…","dateCreated":"yyyy-MM-dd'T'HH:mmZ","read":false}]}, oldest first.
 *
 * 3. Marking them read (MessagesHandler.setMessagesRead):
 *    GET client.aspx?calltype=driver_msg_mark_read&token=T&ids=7,8 → {"success":true,"error":null};
 *    ids that are not the user's messages are left alone.
 *
 * Both Retrofit pages answer {"success":false,"error":"<text>"} to an unknown token.
 *
 * State: toDrivers {id, user (mobile), taxiid, callid, message, dateCreated} and toUsers (the same
 * and read), ids shared.
 */
public class Messages {

    /** What users wrote to drivers, oldest first. */
    public static final List<JSONObject> toDrivers = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** What drivers wrote to users, oldest first. */
    public static final List<JSONObject> toUsers = Collections.synchronizedList(new ArrayList<JSONObject>());

    static final long REPLY_MS = 2000;

    private static final ScheduledExecutorService drivers = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-drivers");
        t.setDaemon(true);
        return t;
    });
    /** Answers scheduled before a reset are dropped. */
    private static int generation;
    private static long nextId;

    static void register(JSONObject data) {
        synchronized (toUsers) {
            generation++;
            nextId = 0;
            toDrivers.clear();
            toUsers.clear();
        }
        StandInServer.route("client.aspx:call:msg", Messages::send);
        StandInServer.route("client.aspx:driver_msg_get", Messages::list);
        StandInServer.route("client.aspx:driver_msg_mark_read", Messages::markRead);
    }

    private static void send(StandInServer.Request r) throws Exception {
        JSONObject user = Accounts.byToken(r.param("token"));
        String text = r.param("msg", "").trim();
        if (user == null) {
            r.text("ERROR: not logged in");
            return;
        }
        if (text.isEmpty()) {
            r.text("ERROR: empty message");
            return;
        }
        Calls.advance();
        List<JSONObject> calls = new ArrayList<>();
        String[] taxis = r.param("taxis", "").split(",");
        for (String taxi : taxis) {
            JSONObject call = latestCall(user.optString("mobile"), taxi.trim());
            if (call == null) {
                r.text("ERROR: taxi " + taxi.trim() + " has no call of yours");
                return;
            }
            calls.add(call);
        }
        synchronized (toUsers) {
            final int current = generation;
            for (int i = 0; i < taxis.length; i++) {
                final String taxiNo = taxis[i].trim();
                final JSONObject call = calls.get(i);
                toDrivers.add(message(user, taxiNo, call.getString("CallID"), text));
                drivers.schedule(() -> answer(current, user, taxiNo, call), REPLY_MS, TimeUnit.MILLISECONDS);
            }
        }
        r.text("OK");
    }

    private static void list(StandInServer.Request r) throws Exception {
        JSONObject user = Accounts.byToken(r.param("token"));
        if (user == null) {
            r.json(new JSONObject().put("success", false).put("error", "Please log in again."));
            return;
        }
        JSONArray messages = new JSONArray();
        synchronized (toUsers) {
            for (JSONObject m : toUsers) {
                if (m.getString("user").equals(user.optString("mobile"))) {
                    JSONObject out = new JSONObject(m.toString());
                    out.remove("user");
                    messages.put(out);
                }
            }
        }
        r.json(new JSONObject().put("success", true).put("error", JSONObject.NULL).put("messages", messages));
    }

    private static void markRead(StandInServer.Request r) throws Exception {
        JSONObject user = Accounts.byToken(r.param("token"));
        if (user == null) {
            r.json(new JSONObject().put("success", false).put("error", "Please log in again."));
            return;
        }
        List<String> ids = java.util.Arrays.asList(r.param("ids", "").split(","));
        synchronized (toUsers) {
            for (JSONObject m : toUsers) {
                if (m.getString("user").equals(user.optString("mobile")) && ids.contains(String.valueOf(m.getLong("id")))) {
                    m.put("read", true);
                }
            }
        }
        r.json(new JSONObject().put("success", true).put("error", JSONObject.NULL));
    }

    /** The newest call of the user that the taxi accepted, or null. */
    private static JSONObject latestCall(String mobile, String taxiNo) throws JSONException {
        List<JSONObject> calls = Calls.of(mobile);
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (taxiOf(calls.get(i), taxiNo) != null) {
                return calls.get(i);
            }
        }
        return null;
    }

    private static JSONObject taxiOf(JSONObject call, String taxiNo) throws JSONException {
        JSONArray taxis = call.optJSONArray("taxis");
        for (int i = 0; taxis != null && i < taxis.length(); i++) {
            JSONObject t = taxis.getJSONObject(i);
            if (String.valueOf(t.optInt("TaxiNo")).equals(number(taxiNo)) && t.optInt("status") != 0) {
                return t;
            }
        }
        return null;
    }

    /** "210" of "210A": a taxi's number without the shift the history adds to it. */
    private static String number(String taxiLabel) {
        return taxiLabel.replaceFirst("[^0-9].*$", "");
    }

    /** The driver reads the message and answers, as the call stands now. */
    private static void answer(int expected, JSONObject user, String taxiNo, JSONObject call) {
        try {
            Calls.advance();
            String text;
            synchronized (Calls.calls) {
                JSONObject t = taxiOf(call, taxiNo);
                JSONObject taxi = Fleet.taxi(Integer.parseInt(number(taxiNo)));
                int status = t == null ? 254 : t.getInt("status");
                if (status == 1 && taxi != null) {
                    double metres = Fleet.distance(taxi.getDouble("lat"), taxi.getDouble("lng"),
                            Double.parseDouble(call.getString("GeoY")), Double.parseDouble(call.getString("GeoX")));
                    text = "Got your message. I'll be there in about " + Math.max(1, Fleet.estTime(metres) / 60) + " min.";
                } else if (status == 2) {
                    text = "Got your message. I'm waiting for you outside.";
                } else {
                    text = "Thank you for your message.";
                }
            }
            JSONObject message;
            synchronized (toUsers) {
                if (expected != generation) {
                    return;
                }
                message = message(user, taxiNo, call.getString("CallID"), text).put("read", false);
                toUsers.add(message);
            }
            Map<String, String> extras = new HashMap<>();
            extras.put("message", text);
            extras.put("msgtype", "3");
            extras.put("taxiid", taxiNo);
            extras.put("callid", call.getString("CallID"));
            extras.put("messageID", String.valueOf(message.getLong("id")));
            Push.send(user.optString("gcm", call.optString("push")), extras);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject message(JSONObject user, String taxiNo, String callId, String text) throws JSONException {
        synchronized (toUsers) {
            return new JSONObject().put("id", ++nextId).put("user", user.optString("mobile"))
                    .put("taxiid", taxiNo).put("callid", callId).put("message", text)
                    .put("dateCreated", new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US).format(new Date()));
        }
    }
}
