package misc;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Turns request parameters kept in a JSONObject into the query string the server pages read:
 * "&k1=v1&k2=v2", in the order the keys were put. Values go out as they are; callers encode the
 * ones that need it.
 */
public class JsonParamsToString {

    public static String convertToString(JSONObject params) {
        StringBuilder query = new StringBuilder();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            query.append('&').append(key).append('=').append(params.opt(key));
        }
        return query.toString();
    }
}
