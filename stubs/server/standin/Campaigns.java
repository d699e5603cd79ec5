package standin;

import org.json.JSONObject;

/**
 * Stand-in server pages: campaigns and loyalty points (step 11).
 */
public class Campaigns {

    static void register(JSONObject data) {
    }
}
