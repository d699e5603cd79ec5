package standin;

import org.json.JSONObject;

/**
 * Stand-in server pages: messages to and from drivers (step 5).
 */
public class Messages {

    static void register(JSONObject data) {
    }
}
