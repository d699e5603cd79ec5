package standin;

import org.json.JSONObject;

/**
 * Stand-in server pages: city centres, tutorial and about pages, outside web APIs (steps 4, 6, 10).
 */
public class Info {

    static void register(JSONObject data) {
    }
}
