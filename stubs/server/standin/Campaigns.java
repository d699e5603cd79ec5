package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in server pages: campaigns and loyalty points (step 11). {WS}Campains.aspx (sic):
 *
 *   tp=get&lang=<en_US|el_GR|el|...>&token=<token>
 *     -> {"resultCode":0, "rank":{id, RankName (in lang), RankName_EN, RankName_EL, image_url, pointsMin,
 *         pointsMax}, "points_total":n, "points_used":n, "campaigns":[...]}
 *        Every campaign of the data file, its targeting fields as the data has them (null when absent:
 *        the app filters by group, rank and location itself), "active" = enabled and now within
 *        date_start..date_end, "claims" = this user's claims of it [{date, points}], loc* = the
 *        campaign's texts in the asked language (null when it has none), CampaignURL / CampaignImg /
 *        CampaignTerms = pages and images of this server.
 *     Unknown token -> {"resultCode":-3}.
 *   tp=claim&token=<token>&campaignID=<id>
 *     -> {"resultCode":0, "points_total", "points_used"}: the claim is recorded and its pointsCost added
 *        to the user's used points. Refused: -3 unknown token, 1 no such or inactive campaign or not
 *        for the user's rank, 2 not enough points (cost or pointsToActivate), 3 MultiClaimMaxCount
 *        reached (null = no claims at all).
 *
 * State: ranks (by total points: pointsMin..pointsMax), per user (mobile) points_total/points_used
 * (data "campaignPoints"; a user without an entry has 0/0), claims [{campaignID, mobile, date,
 * points}] (data "campaignClaims"). Pages: campaigns/<id>/page.html, campaigns/<id>/terms.html,
 * campaigns/<id>/img.png and campaigns/rank/<id>.png (plain placeholder images).
 */
public class Campaigns {

    static final List<JSONObject> campaigns = Collections.synchronizedList(new ArrayList<JSONObject>());
    public static final List<JSONObject> ranks = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Points per user: {mobile, points_total, points_used}. */
    public static final List<JSONObject> points = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Every claim, oldest first: {campaignID, mobile, date, points}. */
    public static final List<JSONObject> claims = Collections.synchronizedList(new ArrayList<JSONObject>());

    static void register(JSONObject data) {
        fill(campaigns, data.optJSONArray("campaigns"));
        fill(ranks, data.optJSONArray("ranks"));
        fill(points, data.optJSONArray("campaignPoints"));
        fill(claims, data.optJSONArray("campaignClaims"));
        StandInServer.route("Campains.aspx::get", Campaigns::get);
        StandInServer.route("Campains.aspx::claim", Campaigns::claim);
        StandInServer.route("prefix:/campaigns/", Campaigns::page);
    }

    private static void fill(List<JSONObject> list, JSONArray seed) {
        list.clear();
        JSONArray copy = StandInServer.copy(seed);
        for (int i = 0; i < copy.length(); i++) {
            list.add(copy.optJSONObject(i));
        }
    }

    /**
     * The company announces an active campaign (from its console, which tests stand for): a push
     * msgtype "4" {message: the campaign's text, msgtype} to the push id of every user who has one.
     * False when the campaign is unknown or not active.
     */
    public static boolean announce(int campaignId) {
        JSONObject c = byId(campaignId);
        if (c == null || !active(c)) {
            return false;
        }
        synchronized (Accounts.users) {
            for (JSONObject u : Accounts.users) {
                if (!u.optString("gcm").isEmpty()) {
                    java.util.Map<String, String> extras = new java.util.HashMap<>();
                    extras.put("message", c.optString("text"));
                    extras.put("msgtype", "4");
                    Push.send(u.optString("gcm"), extras);
                }
            }
        }
        return true;
    }

    /** The points record of a user, made on first use. */
    public static JSONObject pointsOf(String mobile) throws Exception {
        synchronized (points) {
            for (JSONObject p : points) {
                if (mobile.equals(p.optString("mobile"))) {
                    return p;
                }
            }
            JSONObject p = new JSONObject().put("mobile", mobile).put("points_total", 0).put("points_used", 0);
            points.add(p);
            return p;
        }
    }

    static JSONObject rankOf(int total) {
        synchronized (ranks) {
            for (JSONObject r : ranks) {
                if (total >= r.optInt("pointsMin") && total <= r.optInt("pointsMax")) {
                    return r;
                }
            }
            return ranks.isEmpty() ? null : ranks.get(ranks.size() - 1);
        }
    }

    static JSONArray claimsOf(String mobile, int campaignId) throws Exception {
        JSONArray out = new JSONArray();
        synchronized (claims) {
            for (JSONObject c : claims) {
                if (c.optInt("campaignID") == campaignId && mobile.equals(c.optString("mobile"))) {
                    out.put(new JSONObject().put("date", c.optString("date")).put("points", c.optInt("points")));
                }
            }
        }
        return out;
    }

    static JSONObject byId(int id) {
        synchronized (campaigns) {
            for (JSONObject c : campaigns) {
                if (c.optInt("id") == id) {
                    return c;
                }
            }
        }
        return null;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
    }

    static boolean active(JSONObject c) {
        String now = now();
        return c.optBoolean("enabled", true) && now.compareTo(c.optString("date_start")) >= 0
                && now.compareTo(c.optString("date_end")) <= 0;
    }

    /** "el", "el_GR", "el-GR" -> "el_GR"; anything else -> "en_US". */
    static String language(String lang) {
        return lang != null && lang.toLowerCase(Locale.US).startsWith("el") ? "el_GR" : "en_US";
    }

    private static void get(StandInServer.Request r) throws Exception {
        JSONObject user = Accounts.byToken(r.param("token"));
        if (user == null) {
            r.json(new JSONObject().put("resultCode", -3));
            return;
        }
        String mobile = user.optString("mobile");
        String lang = language(r.param("lang"));
        JSONObject p = pointsOf(mobile);
        JSONObject rank = rankOf(p.optInt("points_total"));
        JSONObject reply = new JSONObject().put("resultCode", 0);
        if (rank != null) {
            reply.put("rank", new JSONObject()
                    .put("id", rank.optInt("id"))
                    .put("RankName", rank.optString(lang.equals("el_GR") ? "RankName_EL" : "RankName_EN"))
                    .put("image_url", StandInServer.base() + rank.optString("image"))
                    .put("pointsMin", rank.optInt("pointsMin"))
                    .put("pointsMax", rank.optInt("pointsMax"))
                    .put("RankName_EN", rank.optString("RankName_EN"))
                    .put("RankName_EL", rank.optString("RankName_EL")));
        }
        reply.put("points_total", p.optInt("points_total"));
        reply.put("points_used", p.optInt("points_used"));
        JSONArray list = new JSONArray();
        synchronized (campaigns) {
            for (JSONObject c : campaigns) {
                list.put(describe(c, mobile, lang));
            }
        }
        reply.put("campaigns", list);
        r.json(reply);
    }

    private static JSONObject describe(JSONObject c, String mobile, String lang) throws Exception {
        int id = c.optInt("id");
        String base = StandInServer.base() + "campaigns/" + id + "/";
        JSONObject loc = c.optJSONObject("loc") == null ? null : c.optJSONObject("loc").optJSONObject(lang);
        JSONObject out = new JSONObject()
                .put("id", id)
                .put("ShowOnFirstScreen", c.optBoolean("ShowOnFirstScreen", false))
                .put("CampaignName", c.optString("CampaignName"))
                .put("date_start", c.optString("date_start"))
                .put("date_end", c.optString("date_end"))
                .put("active", active(c))
                .put("CampaignURL", base + "page.html")
                .put("CampaignImg", base + "img.png")
                .put("CampaignTerms", base + "terms.html")
                .put("CampaignType", c.optInt("CampaignType", 1))
                .put("claims", claimsOf(mobile, id));
        for (String key : new String[]{"TargetGroupID", "TargetSex", "TargetAgeGroup", "TargetLocationLng",
                "TargetLocationLat", "TargetLocationDistMeters", "TargetUsserGroup", "TargetUserRank",
                "pointsToActivate", "pointsCost", "MultiClaimMaxCount", "ShareText", "ShareLink"}) {
            out.put(key, c.has(key) ? c.get(key) : JSONObject.NULL);
        }
        for (String key : new String[]{"locName", "locURL", "locImg", "locTerms", "locShareText", "locShareLink"}) {
            out.put(key, loc != null && loc.has(key) ? loc.get(key) : JSONObject.NULL);
        }
        for (String key : new String[]{"ParticipateEnabled", "InfoEnabled", "TermsEnabled", "ShareEnabled", "InviteEnabled"}) {
            out.put(key, c.optBoolean(key, false));
        }
        return out;
    }

    private static void claim(StandInServer.Request r) throws Exception {
        JSONObject user = Accounts.byToken(r.param("token"));
        if (user == null) {
            r.json(new JSONObject().put("resultCode", -3));
            return;
        }
        String mobile = user.optString("mobile");
        JSONObject c = byId((int) r.number("campaignID", -1));
        JSONObject p = pointsOf(mobile);
        synchronized (claims) {
            int available = p.optInt("points_total") - p.optInt("points_used");
            JSONObject rank = rankOf(p.optInt("points_total"));
            if (c == null || !active(c) || (c.has("TargetUserRank") && !c.isNull("TargetUserRank")
                    && (rank == null || rank.optInt("id") != c.optInt("TargetUserRank")))) {
                r.json(new JSONObject().put("resultCode", 1));
                return;
            }
            int cost = c.optInt("pointsCost", 0);
            if (available < cost || available < c.optInt("pointsToActivate", 0)) {
                r.json(new JSONObject().put("resultCode", 2));
                return;
            }
            if (c.isNull("MultiClaimMaxCount") || claimsOf(mobile, c.optInt("id")).length() >= c.optInt("MultiClaimMaxCount")) {
                r.json(new JSONObject().put("resultCode", 3));
                return;
            }
            claims.add(new JSONObject().put("campaignID", c.optInt("id")).put("mobile", mobile)
                    .put("date", now()).put("points", cost));
            p.put("points_used", p.optInt("points_used") + cost);
        }
        r.json(new JSONObject().put("resultCode", 0).put("points_total", p.optInt("points_total"))
                .put("points_used", p.optInt("points_used")));
    }

    /** campaigns/<id>/page.html | terms.html | img.png, campaigns/rank/<id>.png */
    private static void page(StandInServer.Request r) throws Exception {
        String[] parts = r.path.replaceFirst("^/campaigns/", "").split("/");
        if (parts.length != 2) {
            r.status(404, "text/plain", "no such page");
            return;
        }
        if (parts[0].equals("rank") && parts[1].endsWith(".png")) {
            r.placeholder("rank" + parts[1], 64, 40);
            return;
        }
        JSONObject c;
        try {
            c = byId(Integer.parseInt(parts[0]));
        } catch (NumberFormatException e) {
            c = null;
        }
        if (c == null) {
            r.status(404, "text/plain", "no such campaign");
        } else if (parts[1].equals("page.html")) {
            r.html("<html><body><h1>" + c.optString("CampaignName") + "</h1><p>" + c.optString("text") + "</p>"
                    + "<p>" + c.optString("date_start") + " - " + c.optString("date_end") + "</p></body></html>");
        } else if (parts[1].equals("terms.html")) {
            r.html("<html><body><h1>Terms: " + c.optString("CampaignName") + "</h1><ol>"
                    + "<li>Each participation costs " + c.optInt("pointsCost") + " points.</li>"
                    + "<li>At most " + c.optInt("MultiClaimMaxCount") + " participations per passenger.</li>"
                    + "<li>Valid until " + c.optString("date_end") + ".</li></ol></body></html>");
        } else if (parts[1].equals("img.png")) {
            r.placeholder("campaign" + c.optInt("id"), 64, 40);
        } else {
            r.status(404, "text/plain", "no such page");
        }
    }
}
