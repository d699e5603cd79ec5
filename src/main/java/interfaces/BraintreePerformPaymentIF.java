package interfaces;

import org.json.JSONObject;

/**
 * Callback for the Braintree payment task, receiving either the JSON result or an error message.
 */
public interface BraintreePerformPaymentIF {
    void BraintreePerformPaymentTaskCompleted(JSONObject result);
    void BraintreePerformPaymentTaskFailedWithError(String error);
}
