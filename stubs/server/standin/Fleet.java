package standin;

import org.json.JSONObject;

/**
 * Stand-in server pages: the taxi fleet — taxis, their drivers and positions, car types and service
 * areas — and the nearby-taxis page (tp=near_json). The call pages (Calls) assign its taxis.
 */
public class Fleet {

    static void register(JSONObject data) {
    }
}
