package standin;

import org.json.JSONObject;

/**
 * Stand-in server pages: placing a call, its status, cancelling, choosing a driver, nearby taxis (step 4).
 */
public class Calls {

    static void register(JSONObject data) {
    }
}
