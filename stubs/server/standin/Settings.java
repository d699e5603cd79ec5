package standin;

import org.json.JSONObject;

/**
 * Stand-in server page: the settings page (calltype=serv_info, or serv_grp_info for a group),
 * served at the app's base_url_eu and base_url_com. ServerInfo comes from the data file;
 * web_server_url points back at this server and smartaxiURL is null, so the splash screen's
 * chain ends here. vehicleTypesArray lists the fleet's car types (Fleet).
 */
public class Settings {

    static void register(JSONObject data) {
        StandInServer.route("client.aspx:serv_info", Settings::serverInfo);
        StandInServer.route("client.aspx:serv_grp_info", Settings::serverInfo);
    }

    static JSONObject serverInfo() throws Exception {
        JSONObject info = new JSONObject(StandInServer.data().getJSONObject("ServerInfo").toString());
        info.put("web_server_url", StandInServer.base());
        info.put("smartaxiURL", JSONObject.NULL);
        info.put("customer_tutorial_url", StandInServer.base() + "tutorial/");
        info.put("vehicleTypesArray", Fleet.carTypes());
        return info;
    }

    private static void serverInfo(StandInServer.Request r) throws Exception {
        JSONObject sid = StandInServer.data().getJSONObject("ServerInfo");
        if (!String.valueOf(sid.opt("server_id")).equals(r.param("sid"))) {
            r.json(new JSONObject().put("error", "unknown server id"));
            return;
        }
        r.json(new JSONObject().put("ServerInfo", serverInfo()));
    }
}
