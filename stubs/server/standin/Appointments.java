package standin;

import org.json.JSONObject;

/**
 * Stand-in server pages: appointments (step 8).
 */
public class Appointments {

    static void register(JSONObject data) {
    }
}
