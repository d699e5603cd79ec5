package interfaces;

import org.json.JSONObject;

/**
 * Callback for the Braintree client-token task, receiving either the JSON result or an error message.
 */
public interface GetBraintreeIDIF {
    void GetBraintreeIDTaskCompleted(JSONObject result);
    void GetBraintreeIDTaskFailedWithError(String error);
}
