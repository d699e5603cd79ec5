package standin;

import org.json.JSONObject;

/**
 * Stand-in server pages: favourite places (step 9).
 */
public class Places {

    static void register(JSONObject data) {
    }
}
