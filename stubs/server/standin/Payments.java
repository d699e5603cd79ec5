package standin;

import org.json.JSONObject;

/**
 * Stand-in server pages: call details for payment, PayPal reports, Braintree client token and payments (step 7).
 */
public class Payments {

    static void register(JSONObject data) {
    }
}
