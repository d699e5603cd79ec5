package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * Stand-in server pages: accounts. loginV2, forgotV2, registerV2, updateV2 and gdpr on the main
 * API; the referrers portal (portal/process.aspx?action=get_referrers) and the flag images, which
 * the app fetches from hard-coded hosts.
 *
 * Accounts are kept by dial prefix + mobile, with the open password (the app sends its md5),
 * a token per login, GDPR acceptance and the push id. A new or forgotten password reaches the
 * user by the data's ClientActivationMethod (read at each request): "CODE" answers it to the app,
 * "SMS" puts it in the SMS outbox (sms) and answers resultCode 0.
 */
public class Accounts {

    static final List<JSONObject> users = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Text messages the service "sent" to phones: "+<prefix><mobile>: <text>". */
    public static final List<String> sms = Collections.synchronizedList(new ArrayList<String>());
    private static final Random random = new Random();

    static void register(JSONObject data) {
        users.clear();
        sms.clear();
        JSONArray seed = StandInServer.copy(data.optJSONArray("users"));
        for (int i = 0; i < seed.length(); i++) {
            users.add(seed.optJSONObject(i));
        }
        StandInServer.route("client.aspx:loginV2", Accounts::login);
        StandInServer.route("client.aspx:forgotV2", Accounts::forgot);
        StandInServer.route("client.aspx:registerV2", Accounts::register);
        StandInServer.route("client.aspx:updateV2", Accounts::update);
        StandInServer.route("client.aspx:gdpr", Accounts::gdpr);
        StandInServer.route("prefix:/gdpr/", r -> r.html("<html><body><h1>Privacy terms</h1><p>Your data is used only to serve your taxi calls.</p></body></html>"));
        for (String host : new String[]{"www.service-one.example", "www.service-two.example", "service-one.example", "service-two.example"}) {
            StandInServer.route("host:" + host, Accounts::portal);
        }
        // Flag images from these public hosts are answered with a 48 by 32 placeholder named after
        // the country code taken from the file name, not with the real flag picture those services
        // serve.
        StandInServer.route("host:www.geognos.com", Accounts::flag);
        StandInServer.route("host:www.geonames.org", Accounts::flag);
    }

    /** The account of a token the app sent, or null. */
    public static JSONObject byToken(String token) {
        if (token == null) {
            return null;
        }
        synchronized (users) {
            for (JSONObject u : users) {
                if (token.equals(u.optString("token", null))) {
                    return u;
                }
            }
        }
        return null;
    }

    /** The account of a dial prefix and mobile, or null. */
    public static JSONObject byMobile(String prefix, String mobile) {
        String p = digits(prefix);
        String m = digits(mobile);
        synchronized (users) {
            for (JSONObject u : users) {
                if (digits(u.optString("mobile")).equals(m) && (p.isEmpty() || digits(u.optString("prefix")).equals(p))) {
                    return u;
                }
            }
        }
        return null;
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, d));
    }

    /** The profile the app stores after login (UserProfile). */
    static JSONObject profile(JSONObject u) throws Exception {
        JSONObject info = new JSONObject();
        info.put("email", u.optString("email"));
        info.put("fname", u.optString("fname"));
        info.put("sname", u.optString("sname"));
        info.put("mobile", u.optString("mobile"));
        info.put("country", u.optString("country"));
        info.put("countryCode", u.optString("prefix"));
        info.put("address", u.optString("address"));
        info.put("city", u.optString("city"));
        info.put("Currency", StandInServer.data().getJSONObject("ServerInfo").optString("currency", "€"));
        info.put("DistanceUnits", StandInServer.data().getJSONObject("ServerInfo").optString("distanceUnits", "kms"));
        info.put("promoCode", u.optString("promoCode"));
        info.put("allow_calls_for_favor_drivers", u.optBoolean("allow_calls_for_favor_drivers", true));
        info.put("GDPR_Accepted", u.optBoolean("gdpr", false));
        info.put("GDPR_URL", StandInServer.base() + "gdpr/terms.html");
        info.put("canceledCalls", u.optInt("canceledCalls", 0));
        return new JSONObject().put("resultCode", 0).put("token", u.optString("token")).put("info", info);
    }

    private static void login(StandInServer.Request r) throws Exception {
        JSONObject u = byMobile(r.param("prefix"), r.param("phone"));
        if (u == null || !md5(u.optString("password")).equalsIgnoreCase(r.param("pass", ""))) {
            r.json(new JSONObject().put("resultCode", -3));
            return;
        }
        String status = u.optString("status", "active");
        if (status.equals("blocked")) {
            r.json(new JSONObject().put("resultCode", 1));
            return;
        }
        if (status.equals("pending")) {
            r.json(new JSONObject().put("resultCode", -2));
            return;
        }
        u.put("token", UUID.randomUUID().toString().replace("-", ""));
        if (r.param("gcm") != null) {
            u.put("gcm", r.param("gcm"));
        }
        if (r.param("lang") != null) {
            u.put("lang", r.param("lang"));
        }
        r.json(profile(u));
    }

    /** Sends a password the way the activation method says; the reply the app reads. */
    private static JSONObject deliver(JSONObject u, String password) throws Exception {
        String activation = StandInServer.data().optString("ClientActivationMethod", "CODE");
        if (activation.contains("CODE")) {
            return new JSONObject().put("ClientActivationMethod", activation).put("passCode", password).put("resultCode", 0);
        }
        sms.add("+" + digits(u.optString("prefix")) + digits(u.optString("mobile")) + ": " + password);
        return new JSONObject().put("ClientActivationMethod", activation).put("resultCode", 0);
    }

    private static void forgot(StandInServer.Request r) throws Exception {
        JSONObject u = byMobile(r.param("prefix"), r.param("phone"));
        if (u == null) {
            r.json(new JSONObject().put("resultCode", -3));
        } else if (u.optString("status", "active").equals("blocked")) {
            r.json(new JSONObject().put("resultCode", 1));
        } else {
            r.json(deliver(u, u.optString("password")));
        }
    }

    private static void register(StandInServer.Request r) throws Exception {
        String mobile = digits(r.param("mobile"));
        String prefix = digits(r.param("cntyCode"));
        if (mobile.length() < 6) {
            r.json(new JSONObject().put("resultCode", -3));
            return;
        }
        if (byMobile(prefix, mobile) != null) {
            r.json(new JSONObject().put("resultCode", -1));
            return;
        }
        JSONObject u = new JSONObject();
        u.put("mobile", mobile);
        u.put("prefix", prefix);
        u.put("country", r.param("cnty", ""));
        u.put("email", r.param("email", ""));
        u.put("fname", r.param("fname", ""));
        u.put("sname", r.param("sname", ""));
        u.put("address", r.param("add", ""));
        u.put("city", r.param("city", ""));
        u.put("lang", r.param("lang", ""));
        if (r.param("refID") != null) {
            u.put("refID", r.param("refID"));
        }
        u.put("usedPromoCode", r.param("promoCode", ""));
        u.put("promoCode", "IQ" + (100000 + random.nextInt(900000)));
        u.put("password", String.valueOf(100000 + random.nextInt(900000)));
        u.put("gdpr", false);
        u.put("allow_calls_for_favor_drivers", true);
        u.put("status", "active");
        users.add(u);
        r.json(deliver(u, u.optString("password")));
    }

    private static void update(StandInServer.Request r) throws Exception {
        JSONObject u = byToken(r.param("token"));
        if (u == null) {
            r.json(new JSONObject().put("resultCode", -3));
            return;
        }
        if (r.param("mobile") != null) {
            // the phone form sends the account's current password: a wrong one changes nothing
            if (r.param("pass") != null && !md5(u.optString("password")).equalsIgnoreCase(r.param("pass"))) {
                r.json(new JSONObject().put("resultCode", -3));
                return;
            }
            String prefix = r.param("cntyCode") != null ? digits(r.param("cntyCode")) : u.optString("prefix");
            JSONObject other = byMobile(prefix, r.param("mobile"));
            if (other != null && other != u) {
                r.json(new JSONObject().put("resultCode", -1));
                return;
            }
            u.put("mobile", digits(r.param("mobile")));
            u.put("prefix", prefix);
            if (r.param("cnty") != null) {
                u.put("country", r.param("cnty"));
            }
            u.put("phoneType", r.param("responsetype", "0"));
        }
        if (r.param("passopen") != null && r.param("pass") != null && r.param("mobile") == null) {
            if (!md5(r.param("passopen")).equalsIgnoreCase(r.param("pass"))) {
                r.json(new JSONObject().put("resultCode", 2));
                return;
            }
            u.put("password", r.param("passopen"));
        }
        for (String key : new String[]{"email", "fname", "sname"}) {
            if (r.param(key) != null) {
                u.put(key, r.param(key));
            }
        }
        if (r.param("add") != null) {
            u.put("address", r.param("add"));
        }
        if (r.param("city") != null) {
            u.put("city", r.param("city"));
        }
        r.json(new JSONObject().put("resultCode", 0));
    }

    private static void gdpr(StandInServer.Request r) throws Exception {
        JSONObject u = byToken(r.param("token"));
        if (u == null) {
            r.status(403, "application/json; charset=utf-8", "{\"resultCode\":-3}");
            return;
        }
        u.put("gdpr", "1".equals(r.param("accepted")));
        r.json(new JSONObject().put("resultCode", 0));
    }

    private static void portal(StandInServer.Request r) throws Exception {
        if (!"get_referrers".equals(r.param("action"))) {
            r.status(404, "text/plain", "unknown action");
            return;
        }
        r.json(new JSONObject().put("resultCode", 0)
                .put("referrers", StandInServer.copy(StandInServer.data().optJSONArray("referrers"))));
    }

    /** A plain placeholder flag: one solid colour per country code. */
    private static void flag(StandInServer.Request r) throws Exception {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1).replaceFirst("\\..*$", "").toUpperCase();
        r.placeholder(name, 48, 32);
    }
}
