package standin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in server pages: city centres, tutorial and about pages, outside web APIs (steps 4, 6, 10).
 *
 * City centres (data: "centers" in stubs/data/info.json):
 * - client.aspx?calltype=centers_json&tp=acct&token=..: {"resultCode":0,"Centers":[{"id","city","phoneno",
 *   "email","support_sms","support_internet","contact_us_url"}]} for a logged-in token, else {"resultCode":-3}.
 *   contact_us_url is this server's centres/<id>/ page, which shows the centre's contact details.
 * Tutorial (ServerInfo.customer_tutorial_url = this server's tutorial/; data "tutorial" by language):
 * - tutorial/index.aspx?lang=<el_GR|en_US|..>: the steps in that language (else its language part, else en_US).
 * About page (hard-coded hosts cabapp-eu.example and cabapp-com.example, reached through the proxy;
 * data "about" by folder, then by language):
 * - /Customer/<folder>/about/index.aspx?lang=..: the app's description; an unknown folder is 404.
 */
public class Info {

    static void register(JSONObject data) {
        StandInServer.route("client.aspx:centers_json:acct", Info::centers);
        StandInServer.route("prefix:/centres/", Info::centre);
        StandInServer.route("prefix:/tutorial/", Info::tutorial);
        StandInServer.route("host:cabapp-eu.example", Info::about);
        StandInServer.route("host:cabapp-com.example", Info::about);
    }

    private static JSONArray centerData() {
        return StandInServer.data().optJSONArray("centers") == null ? new JSONArray() : StandInServer.data().optJSONArray("centers");
    }

    private static void centers(StandInServer.Request r) throws Exception {
        if (Accounts.byToken(r.param("token")) == null) {
            r.json(new JSONObject().put("resultCode", -3));
            return;
        }
        JSONArray out = new JSONArray();
        JSONArray all = centerData();
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            out.put(new JSONObject().put("id", c.getString("id")).put("city", c.getString("city"))
                    .put("phoneno", c.getString("phoneno")).put("email", c.getString("email"))
                    .put("support_sms", c.getBoolean("support_sms")).put("support_internet", c.getBoolean("support_internet"))
                    .put("contact_us_url", StandInServer.base() + "centres/" + c.getString("id") + "/"));
        }
        r.json(new JSONObject().put("resultCode", 0).put("Centers", out));
    }

    private static void centre(StandInServer.Request r) throws Exception {
        String id = r.path.replaceFirst("^/centres/", "").replaceFirst("/.*$", "");
        JSONArray all = centerData();
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            if (c.getString("id").equals(id)) {
                r.html("<html><body><h1>" + c.getString("city") + " taxi centre</h1><p>" + c.optString("address")
                        + "</p><p>Phone: " + c.getString("phoneno") + "</p><p>E-mail: " + c.getString("email") + "</p></body></html>");
                return;
            }
        }
        r.status(404, "text/plain", "no such centre");
    }

    /** The entry of a language ("el_GR"), else of its language part ("el"), else en_US; null if none. */
    private static JSONObject localized(JSONObject byLang, String lang) {
        if (byLang == null) {
            return null;
        }
        if (lang != null && byLang.has(lang)) {
            return byLang.optJSONObject(lang);
        }
        String part = lang == null ? "" : lang.replaceFirst("_.*$", "");
        for (java.util.Iterator<String> it = byLang.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!part.isEmpty() && key.startsWith(part + "_")) {
                return byLang.optJSONObject(key);
            }
        }
        return byLang.optJSONObject("en_US");
    }

    private static void tutorial(StandInServer.Request r) throws Exception {
        JSONObject page = r.path.endsWith("/index.aspx") ? localized(StandInServer.data().optJSONObject("tutorial"), r.param("lang")) : null;
        if (page == null) {
            r.status(404, "text/plain", "no such page");
            return;
        }
        StringBuilder html = new StringBuilder("<html><body><h1>").append(page.getString("title")).append("</h1><ol>");
        JSONArray steps = page.getJSONArray("steps");
        for (int i = 0; i < steps.length(); i++) {
            html.append("<li>").append(steps.getString(i)).append("</li>");
        }
        r.html(html.append("</ol></body></html>").toString());
    }

    private static void about(StandInServer.Request r) throws Exception {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^/Customer/([^/]+)/about/index\\.aspx$").matcher(r.path);
        JSONObject about = StandInServer.data().optJSONObject("about");
        JSONObject page = m.matches() && about != null ? localized(about.optJSONObject(m.group(1)), r.param("lang")) : null;
        if (page == null) {
            r.status(404, "text/plain", "no such page");
            return;
        }
        r.html("<html><body><h1>" + page.getString("title") + "</h1><p>" + page.getString("text") + "</p></body></html>");
    }
}
