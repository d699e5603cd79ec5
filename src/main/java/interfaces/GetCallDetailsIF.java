/*
 * Callback pair for a call-details request: a JSON result or an error message.
 */
package interfaces;

import org.json.JSONObject;

public interface GetCallDetailsIF {
    void GetCallDetailsTaskCompleted(JSONObject result);
    void GetCallDetailsTaskFailedWithError(String error);
}
