package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in server pages: call details for payment, PayPal reports, Braintree client token and card
 * payments (step 7). The calls are the shared calls store (Calls.calls, its record at the top of
 * Calls); a payment is kept on its call as
 *   paid: [{method ("paypal" | "card"), DriverID (card: the taxi paid; PayPal pays the whole call),
 *           amount, tips (numbers), ref (PayPal payment id | card nonce), time (ms)}]
 * and the call's history "payment" text (tp=lc) becomes {"amountTotal":<sum of amounts>,"tips":"<sum
 * of tips>"}, the form CallsAdapter reads (a seeded call with a payment text and no paid list counts
 * as paid). What the taxis' meters recorded for a past trip comes from
 * the data file stubs/data/payments.json, "fares": {CallID: {Amount, Extras, Tips, Wait, taxes}};
 * a call without one has a zero fare (the app then asks for the amount). Requests, as the app sends
 * them:
 *
 *   client.aspx?calltype=call&tp=ci_json&asArray=1&token=<raw>&cids=<CallID[,CallID…]>&appids=
 *       (GetCallDetailsTask) → {"response":1,"callInfo":[{CallID, driverID, custID (the user's
 *       mobile), taxiStatus (the taxi's status on the call: 1, 2, 3, 254), payment_status
 *       (0 unpaid, 1 paid), Amount, Extras, Tips, Wait, taxes (numbers), Currency (ServerInfo
 *       currency)}]}: one entry per taxi that took each of the user's calls named (a call for two
 *       taxis has two, the app lets the user pick one). An unknown token → {"response":0}.
 *   client.aspx?tp=pay&cp=<enc mobile>&cid=<CallID>&json=<enc JSON>&calltype=call&token=<enc>
 *       (PaySuccess, after PayPal's screen answered paid) json = {"confirmation":{PayPal's
 *       PaymentConfirmation: "response":{"id","state",…}},"tax":0,"subtotal":n,"items":
 *       {"Call_<cid>":net,"Tip_<cid>":tip}} → "OK": the approved payment is recorded on the user's
 *       call; "ERROR: <reason>" for an unknown token or call, a state other than "approved", or a
 *       call already paid.
 *   payments.aspx?tp=braintree_getid (GetBraintreeIDTask, no token)
 *       → {"ErrorCode":0,"BrainTree_ClientID":"<a new client token>"} for the drop-in.
 *   payments.aspx?tp=braintree_pay&nonce&drvID&custID&callID&taxiNo=&amount=<%f, either decimal mark>
 *       (BraintreePerformPaymentTask, the drop-in's nonce) → {"ErrorCode":0}: the card payment of
 *       that taxi of custID's call is recorded; else {"ErrorCode":n,"Message":…}: 1 no such call of
 *       that customer or taxi, 2 no nonce or an amount not above 0, 3 already paid.
 */
public class Payments {

    private static final Map<String, JSONObject> fares = new HashMap<>();

    static void register(JSONObject data) {
        fares.clear();
        JSONObject seed = data.optJSONObject("fares");
        for (java.util.Iterator<String> it = seed == null ? null : seed.keys(); it != null && it.hasNext(); ) {
            String id = it.next();
            fares.put(id, seed.optJSONObject(id));
        }
        StandInServer.route("client.aspx:call:ci_json", Payments::callInfo);
        StandInServer.route("client.aspx:call:pay", Payments::payPal);
        StandInServer.route("payments.aspx::braintree_getid", Payments::clientToken);
        StandInServer.route("payments.aspx::braintree_pay", Payments::card);
    }

    private static void callInfo(StandInServer.Request r) throws Exception {
        Calls.advance();
        JSONObject user = Accounts.byToken(r.param("token"));
        if (user == null) {
            r.json(new JSONObject().put("response", 0));
            return;
        }
        String currency = Settings.serverInfo().optString("currency");
        JSONArray info = new JSONArray();
        for (String id : r.param("cids", "").split(",")) {
            JSONObject call = History.callOf(user, id);
            if (call == null) {
                continue;
            }
            JSONObject fare = fares.containsKey(call.optString("CallID")) ? fares.get(call.optString("CallID")) : new JSONObject();
            for (JSONObject t : History.served(call)) {
                JSONObject entry = new JSONObject()
                        .put("CallID", call.optString("CallID"))
                        .put("driverID", String.valueOf(t.optInt("DriverID")))
                        .put("custID", user.optString("mobile"))
                        .put("taxiStatus", t.optInt("status"))
                        .put("payment_status", paidFor(call, t.optInt("DriverID")) ? 1 : 0)
                        .put("Currency", currency);
                for (String part : new String[]{"Amount", "Extras", "Tips", "Wait", "taxes"}) {
                    entry.put(part, fare.optDouble(part, 0));
                }
                info.put(entry);
            }
        }
        r.json(new JSONObject().put("response", 1).put("callInfo", info));
    }

    private static void payPal(StandInServer.Request r) throws Exception {
        JSONObject user = Accounts.byToken(r.param("token"));
        JSONObject call = user == null ? null : History.callOf(user, r.param("cid"));
        if (call == null) {
            r.text("ERROR: no such call");
            return;
        }
        JSONObject json = new JSONObject(r.param("json", "{}"));
        JSONObject response = json.optJSONObject("confirmation") == null ? null : json.getJSONObject("confirmation").optJSONObject("response");
        if (response == null || !"approved".equals(response.optString("state"))) {
            r.text("ERROR: the payment is not approved");
            return;
        }
        JSONObject items = json.optJSONObject("items") == null ? new JSONObject() : json.getJSONObject("items");
        synchronized (Calls.calls) {
            if (paidFor(call, -1)) {
                r.text("ERROR: the call is paid already");
                return;
            }
            record(call, new JSONObject().put("method", "paypal").put("amount", json.optDouble("subtotal", 0))
                    .put("tips", items.optDouble("Tip_" + call.optString("CallID"), 0)).put("ref", response.optString("id")));
        }
        r.text("OK");
    }

    private static void clientToken(StandInServer.Request r) throws Exception {
        r.json(new JSONObject().put("ErrorCode", 0).put("BrainTree_ClientID", "client-token-" + UUID.randomUUID()));
    }

    private static void card(StandInServer.Request r) throws Exception {
        JSONObject call = Calls.byId(r.param("callID", ""));
        int driverId = (int) r.number("drvID", -1);
        boolean served = false;
        for (JSONObject t : call == null ? new java.util.ArrayList<JSONObject>() : History.served(call)) {
            served |= t.optInt("DriverID") == driverId;
        }
        double amount = r.number("amount", 0);
        if (!served || !call.optString("user").equals(r.param("custID"))) {
            r.json(new JSONObject().put("ErrorCode", 1).put("Message", "no such call"));
        } else if (r.param("nonce", "").isEmpty() || amount <= 0) {
            r.json(new JSONObject().put("ErrorCode", 2).put("Message", "no payment method or amount"));
        } else {
            synchronized (Calls.calls) {
                if (paidFor(call, driverId)) {
                    r.json(new JSONObject().put("ErrorCode", 3).put("Message", "paid already"));
                    return;
                }
                record(call, new JSONObject().put("method", "card").put("DriverID", driverId).put("amount", amount)
                        .put("tips", 0).put("ref", r.param("nonce")));
            }
            r.json(new JSONObject().put("ErrorCode", 0));
        }
    }

    /** Whether a payment covers that driver's taxi (-1: any payment) of the call; a seeded call with a payment text is paid. */
    private static boolean paidFor(JSONObject call, int driverId) {
        JSONArray paid = call.optJSONArray("paid");
        if (paid == null && !call.optString("payment").isEmpty()) {
            return true;
        }
        for (int i = 0; paid != null && i < paid.length(); i++) {
            JSONObject p = paid.optJSONObject(i);
            if (driverId == -1 || !p.has("DriverID") || p.optInt("DriverID") == driverId) {
                return true;
            }
        }
        return false;
    }

    private static void record(JSONObject call, JSONObject payment) throws Exception {
        if (call.optJSONArray("paid") == null) {
            call.put("paid", new JSONArray());
        }
        call.getJSONArray("paid").put(payment.put("time", System.currentTimeMillis()));
        double amount = 0, tips = 0;
        for (int i = 0; i < call.getJSONArray("paid").length(); i++) {
            amount += call.getJSONArray("paid").getJSONObject(i).optDouble("amount", 0);
            tips += call.getJSONArray("paid").getJSONObject(i).optDouble("tips", 0);
        }
        call.put("payment", new JSONObject().put("amountTotal", amount).put("tips", String.format(Locale.US, "%.2f", tips)).toString());
    }
}
