package standin;

import org.json.JSONObject;

/**
 * Stand-in server pages: call history, ratings, removing calls, favourite/blocked drivers, trip tracks (step 6).
 */
public class History {

    static void register(JSONObject data) {
    }
}
