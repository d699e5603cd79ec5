package standin;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the push service (Google Cloud Messaging's servers): gcm/register gives the app a
 * registration id, and the other pages send a push to a registered id with send(). The host
 * (host.Phone) takes the queued pushes of its device and delivers each as the GCM RECEIVE
 * broadcast.
 */
public class Push {

    private static final Map<String, List<Map<String, String>>> queues = new LinkedHashMap<>();
    private static int next;

    static void register(JSONObject data) {
        synchronized (queues) {
            queues.clear();
        }
        StandInServer.route("prefix:/gcm/register", r -> {
            if (r.param("sender", "").isEmpty() || r.param("app", "").isEmpty()) {
                r.status(400, "text/plain", "MISSING_SENDER");
                return;
            }
            String id;
            synchronized (queues) {
                id = "device-" + (++next) + "-" + Integer.toHexString(r.param("app").hashCode());
                queues.put(id, new ArrayList<>());
            }
            r.text(id);
        });
    }

    /** Queues a push for a registered device id; false when the id is unknown. */
    public static boolean send(String deviceId, Map<String, String> extras) {
        synchronized (queues) {
            List<Map<String, String>> queue = queues.get(deviceId);
            if (queue == null) {
                return false;
            }
            queue.add(extras);
            return true;
        }
    }

    /** The pushes waiting for a device, removed from its queue. */
    public static List<Map<String, String>> take(String deviceId) {
        synchronized (queues) {
            List<Map<String, String>> queue = queues.get(deviceId);
            List<Map<String, String>> out = new ArrayList<>();
            if (queue != null) {
                out.addAll(queue);
                queue.clear();
            }
            return out;
        }
    }

    public static boolean registered(String deviceId) {
        synchronized (queues) {
            return queues.containsKey(deviceId);
        }
    }
}
