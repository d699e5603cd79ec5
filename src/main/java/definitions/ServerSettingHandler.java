/*
 * Stores one JSON settings object from the server in the app's default SharedPreferences and reads
 * its fields back one at a time. save_server_settings writes the text of the incoming object's
 * "ServerInfo" member under the preference key "ServerInfo". Every getter calls server_info, which
 * re-reads and re-parses that text, and then pulls out one key or walks a nested path. No parsed
 * copy is cached, so a getter sees a save as soon as the preference is updated, and every call
 * pays for a full parse. Getters print and swallow JSONException and return null or a preset
 * default when a key is absent or cannot be converted.
 */
package definitions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import map.MapWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerSettingHandler {

	/**
	 * Reassigned from the given context at the start of save_server_settings and server_info, so
	 * no call depends on a value left behind by an earlier one.
	 */
	static SharedPreferences shared_preferences;
	/**
	 * A key looked up inside the parsed ServerInfo object, not a preference key of its own; read
	 * only by mapBoxToken.
	 */
	private static final String MAPBOX_TOKEN_KEY="passenger_android_mapBoxKey";
	/**
	 * A key inside the parsed ServerInfo object, read only by mapTypes, which supplies a fallback
	 * when it is absent.
	 */
	private static final String MAPTYPES_KEY="passenger_android_mapTypes";

	/**
	 * Keeps only the "ServerInfo" member of the given object, stored as text, and replaces any
	 * earlier value. If that member is absent, getString throws, the trace is printed and the
	 * stored preference stays as it was.
	 */
	public static void save_server_settings(Context context, JSONObject this_object){
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
	    try {
	    	// apply() updates the in-memory preferences at once and writes to disk in the
	    	// background, so a later server_info call sees the new text even before the write
	    	// ends. The log line runs only after the put has succeeded.
	    	shared_preferences.edit().putString("ServerInfo", this_object.getString("ServerInfo")).apply();
	    	Log.i("IQTaxi", "ServerInfo");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Parses the stored "ServerInfo" text into a new JSONObject on every call. Returns an empty
	 * object when nothing has been saved yet, so each getter gives its null or default, and null
	 * when the stored text is not a JSON object, because the parse then throws and the exception
	 * is swallowed.
	 */
	public static JSONObject server_info(Context context){
		JSONObject settings_json = null;
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String server_info = shared_preferences.getString("ServerInfo", "{}");
		 try {
			settings_json = new JSONObject(server_info);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 return settings_json;
	}
	/**
	 * Shows the shape most getters below follow: parse the settings afresh, read one key, and on
	 * JSONException print the trace and return the preset value, here null. getInt also accepts a
	 * numeric string, so a stored "12" returns 12.
	 */
	public static Integer server_id(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Integer server_id = null;
	    try {
	    	server_id = this_object.getInt("server_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return server_id;
	}
	public static Integer app_id(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Integer app_id = null;
	    try {
	    	app_id = this_object.getInt("app_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return app_id;
	}
	public static String server_name(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		String server_name = null;
	    try {
	    	server_name = this_object.getString("server_name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return server_name;
	}
	public static String server_ip(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		String server_ip = null;
	    try {
	    	server_ip = this_object.getString("server_ip");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return server_ip;
	}
	/**
	 * Null rather than a default port when the key is absent, so a caller must check before
	 * unboxing, because unboxing a null Integer throws NullPointerException.
	 */
	public static Integer server_port(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Integer server_port = null;
	    try {
			server_port = this_object.getInt("server_port");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return server_port;
	}
	public static String user_prefix(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		String user_prefix = null;
	    try {
	    	user_prefix = this_object.getString("user_prefix");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return user_prefix;
	}

	public static Integer tv_id(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Integer tv_id = null;
	    try {
	    	tv_id = this_object.getInt("tv_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return tv_id;
	}
	/**
	 * Read with getInt, so the value must be a number or numeric text. Text with leading zeros
	 * such as "0123" is coerced and comes back as 123, and non-numeric text yields null.
	 */
	public static Integer tv_pass(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Integer tv_pass = null;
	    try {
	    	tv_pass = this_object.getInt("tv_pass");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return tv_pass;
	}
	public static Integer device_offset(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Integer device_offset = null;
	    try {
	    	device_offset = this_object.getInt("device_offset");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return device_offset;
	}
	public static Integer max_taxi_activate(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Integer max_taxi_activate = null;
	    try {
	    	max_taxi_activate = this_object.getInt("max_taxi_activate");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return max_taxi_activate;
	}
	/**
	 * Returned as the raw stored text; no date parsing happens here, so the format is whatever the
	 * server sent.
	 */
	public static String expire_date(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		String expire_date = null;
	    try {
	    	expire_date = this_object.getString("expire_date");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return expire_date;
	}
	public static Integer interval_time(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Integer interval_time = null;
	    try {
	    	interval_time = this_object.getInt("interval_time");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return interval_time;
	}
	public static Integer log_angle(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Integer log_angle = null;
	    try {
	    	log_angle = this_object.getInt("log_angle");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return log_angle;
	}
	/**
	 * getInt truncates fractional numbers toward zero, so a stored 2.5 is returned as 2.
	 */
	public static Integer log_distance(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Integer log_distance = null;
	    try {
	    	log_distance = this_object.getInt("log_distance");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return log_distance;
	}
	public static Integer latest_ver(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Integer latest_ver = null;
	    try {
	    	latest_ver = this_object.getInt("latest_ver");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return latest_ver;
	}
	public static String latest_changelog(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		String latest_changelog = null;
	    try {
	    	latest_changelog = this_object.getString("latest_changelog");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return latest_changelog;
	}
	public static String latest_url(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		String latest_url = null;
	    try {
	    	latest_url = this_object.getString("latest_url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return latest_url;
	}
	public static String web_server_url(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		String web_server_url = null;
	    try {
	    	web_server_url = this_object.getString("web_server_url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return web_server_url;
	}
	/**
	 * Keys are matched case-sensitively, so this reads the "ServerURI" key, which is separate from
	 * both server_ip and web_server_url.
	 */
	public static String ServerURI(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		String ServerURI = null;
	    try {
	    	ServerURI = this_object.getString("ServerURI");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return ServerURI;
	}
	public static String promo_text(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		String promo_text = null;
	    try {
	    	promo_text = this_object.getString("promo_text");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return promo_text;
	}
	public static String customer_adv(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		String customer_adv = null;
	    try {
	    	customer_adv = this_object.getString("customer_adv");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return customer_adv;
	}
	public static Integer customer_adv_size(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Integer customer_adv_size = null;
	    try {
	    	customer_adv_size = this_object.getInt("customer_adv_size");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return customer_adv_size;
	}
	public static Integer switch_to_app_cust_dist(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Integer switch_to_app_cust_dist = null;
	    try {
	    	switch_to_app_cust_dist = this_object.getInt("switch_to_app_cust_dist");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return switch_to_app_cust_dist;
	}
	public static String customer_img(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		String customer_img = null;
	    try {
	    	customer_img = this_object.getString("customer_img");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return customer_img;
	}
	public static Integer customer_img_size(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Integer customer_img_size = null;
	    try {
	    	customer_img_size = this_object.getInt("customer_img_size");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return customer_img_size;
	}
	/**
	 * Read as an int. Colour text such as "#FF0000" is not numeric, so getInt throws and null is
	 * returned; only a plain number or numeric string gets through.
	 */
	public static Integer customer_color(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Integer customer_color = null;
	    try {
	    	customer_color = this_object.getInt("customer_color");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return customer_color;
	}
	public static String SIP_Server(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		String SIP_Server = null;
	    try {
	    	SIP_Server = this_object.getString("SIP_Server");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return SIP_Server;
	}
	public static Integer SIP_Port(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Integer SIP_Port = null;
	    try {
	    	SIP_Port = this_object.getInt("SIP_Port");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return SIP_Port;
	}
	public static Integer SIP_CenterExt(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Integer SIP_CenterExt = null;
	    try {
	    	SIP_CenterExt = this_object.getInt("SIP_CenterExt");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return SIP_CenterExt;
	}
	public static Integer Maximum_TaxiNo(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Integer Maximum_TaxiNo = null;
	    try {
	    	Maximum_TaxiNo = this_object.getInt("Maximum_TaxiNo");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return Maximum_TaxiNo;
	}
	/**
	 * getBoolean accepts a JSON boolean or the strings "true" and "false" in any letter case. Any
	 * other value, or an absent key, leaves the result null.
	 */
	public static Boolean SupportsTracking(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Boolean SupportsTracking = null;
	    try {
	    	SupportsTracking = this_object.getBoolean("SupportsTracking");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return SupportsTracking;
	}
	public static String ActivationEmailTitle(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		String ActivationEmailTitle = null;
	    try {
	    	ActivationEmailTitle = this_object.getString("ActivationEmailTitle");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return ActivationEmailTitle;
	}
	public static String CustomHTMLFolder(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		String CustomHTMLFolder = null;
	    try {
	    	CustomHTMLFolder = this_object.getString("CustomHTMLFolder");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return CustomHTMLFolder;
	}
	/**
	 * Coordinates come back as whole numbers only, because getInt truncates: a stored 23.7 is
	 * returned as 23.
	 */
	public static Integer DefaultGeoX(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Integer DefaultGeoX = null;
	    try {
	    	DefaultGeoX = this_object.getInt("DefaultGeoX");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return DefaultGeoX;
	}
	public static Integer DefaultGeoY(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Integer DefaultGeoY = null;
	    try {
	    	DefaultGeoY = this_object.getInt("DefaultGeoY");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return DefaultGeoY;
	}
	public static String dateFormat(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		String dateFormat = null;
	    try {
	    	dateFormat = this_object.getString("dateFormat");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return dateFormat;
	}
	public static String distanceUnits(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		String distanceUnits = null;
	    try {
	    	distanceUnits = this_object.getString("distanceUnits");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return distanceUnits;
	}
	public static String currency(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		String currency = null;
	    try {
	    	currency = this_object.getString("currency");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return currency;
	}
	/**
	 * Starts from null rather than false, unlike campaignsEnabled and the other flags preset to
	 * false, so an absent key must be told apart from an explicit false before unboxing.
	 */
	public static Boolean paymentEnabled(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Boolean paymentEnabled = null;
	    try {
	    	paymentEnabled = this_object.getBoolean("paymentEnabled");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return paymentEnabled;
	}
	public static String paypalVendorID(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		String paypalVendorID = null;
	    try {
	    	paypalVendorID = this_object.getString("paypalVendorID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return paypalVendorID;
	}
	public static String defaultCountry(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		String defaultCountry = null;
	    try {
	    	defaultCountry = this_object.getString("defaultCountry");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return defaultCountry;
	}
	/**
	 * Checks the result of server_info for null, so stored text that is not a JSON object yields
	 * null here instead of an exception when the key is read.
	 */
	public static String defaultLanguage(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		String defaultLanguage = null;
	    if(this_object != null){
	    	try {
	    		defaultLanguage = this_object.getString("defaultLanguage");
	    	} catch (JSONException e) {
	    		e.printStackTrace();
	    	}
	    }
 	    return defaultLanguage;
	}
	/**
	 * Returns an array from a freshly parsed object, so changes a caller makes to it are never
	 * written back to the stored settings.
	 */
	public static JSONArray phoneCentersArray(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		JSONArray phoneCentersArray = null;
		if(this_object != null){
			try {
				phoneCentersArray = this_object.getJSONArray("phoneCentersArray");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
 	    return phoneCentersArray;
	}
	public static String authenticationType(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		String authenticationType = null;
	    try {
	    	authenticationType = this_object.getString("authenticationType");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return authenticationType;
	}
	/**
	 * Preset to the empty string instead of null, so an absent key returns "". getString converts
	 * other types to text, so a stored number 1234 comes back as "1234".
	 */
	public static String lastUpdate(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		String lastUpdate = "";
	    try {
	    	lastUpdate = this_object.getString("lastUpdate");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return lastUpdate;
	}
	/**
	 * Null when the key is absent or holds something that is not an array.
	 */
	public static JSONArray tipsArray(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		JSONArray tipsArray = null;
	    try {
	    	tipsArray = this_object.getJSONArray("tipsArray");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return tipsArray;
	}
	public static Boolean CallCenterGetCost(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Boolean CallCenterGetCost = null;
	    try {
	    	CallCenterGetCost = this_object.getBoolean("CallCenterGetCost");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return CallCenterGetCost;
	}
	public static Integer cancelCallTimeout(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Integer cancelCallTimeout = null;
	    try {
	    	cancelCallTimeout = this_object.getInt("cancelCallTimeout");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return cancelCallTimeout;
	}
	/**
	 * Guards against a null settings object in the same way as phoneCentersArray, returning null
	 * instead of throwing.
	 */
	public static JSONArray vehicleTypesArray(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		JSONArray vehicleTypesArray = null;
		if(this_object != null){
			try {
				vehicleTypesArray = this_object.getJSONArray("vehicleTypesArray");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
 	    return vehicleTypesArray;
	}
	public static Boolean ratingEnabled(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Boolean ratingEnabled = null;
		try {
			ratingEnabled = this_object.getBoolean("ratingEnabled");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ratingEnabled;
	}
	/**
	 * Returned as a single string even when the server sends an array or object, because getString
	 * then gives that value's JSON text.
	 */
	public static String claimDurations(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		String claimDurations = null;
		try {
			claimDurations = this_object.getString("claimDurations");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return claimDurations;
	}

	/**
	 * A separate key from paypalVendorID. Nothing in this class uses paypalLive to choose between
	 * the two, so that choice is left to the caller.
	 */
	public static String paypalVendorIDLive(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		String paypalVendorIDLive = null;
		try {
			paypalVendorIDLive = this_object.getString("paypalVendorIDLive");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return paypalVendorIDLive;
	}

	public static Boolean paypalLive(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Boolean paypalLive = null;
		try {
			paypalLive = this_object.getBoolean("paypalLive");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return paypalLive;
	}



	public static Integer withCustomerTimeout(Context context){
			JSONObject this_object = ServerSettingHandler.server_info(context);
			Integer withCustomerTimeout = null;
		try {
			withCustomerTimeout = this_object.getInt("withCustomerTimeout");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return withCustomerTimeout;
	}
	/**
	 * The source for every publicInfo_ and localized method below. Each call of this method
	 * re-parses the whole settings text through server_info.
	 */
	public static JSONArray publicInfoArray(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		JSONArray publicInfoArray = null;
		try {
			publicInfoArray = this_object.getJSONArray("publicInfoArray");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publicInfoArray;
	}
	/**
	 * selector is an index into publicInfoArray and defaults to 0. Example: selector 2 on a
	 * two-element array makes getJSONObject throw, so null is returned; the same happens when the
	 * chosen entry has no "website" array.
	 */
	public static JSONArray publicInfo_websites(Context context, Integer selector){
		if(selector == null){ selector = 0; }
		JSONArray websites = null;
		// Fetched once and held in a local here, unlike publicInfo_localized_data, which calls
		// publicInfoArray again for each step.
		JSONArray public_info = publicInfoArray(context);
		if(public_info != null){
			try {
				websites = public_info.getJSONObject(selector).getJSONArray("website");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return websites;
	}
	/**
	 * Returns localisedData[language] for the selected entry, falling back to
	 * localisedData["en_US"] when that language key is absent. Example: asking for "fr_FR" when
	 * only "en_US" exists gives the en_US object; if en_US is absent too, getJSONObject throws and
	 * null is returned.
	 */
	public static JSONObject publicInfo_localized_data(Context context, Integer selector, String language){
		if(language == null){ language = "en_US"; }
		if(selector == null){ selector = 0; }
		JSONObject localized_data = null;
		// publicInfoArray is called for this check, for the has() test and again for the final
		// read, so one call parses the settings up to three times.
		if(publicInfoArray(context) != null){
			try {
				// has() tests the requested language first, so a missing language leads to the
				// en_US fallback instead of an exception.
				if(publicInfoArray(context).getJSONObject(selector).getJSONObject("localisedData").has(language)){
					localized_data = publicInfoArray(context).getJSONObject(selector).getJSONObject("localisedData").getJSONObject(language);
				} else {
					localized_data = publicInfoArray(context).getJSONObject(selector).getJSONObject("localisedData").getJSONObject("en_US");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return localized_data;
	}
	/**
	 * The fallback works on whole language objects. If the requested language's entry exists but
	 * has no "name", null is returned and en_US is not tried.
	 */
	public static String localized_name(Context context, Integer selector, String language){
		if(language == null){ language = "en_US"; }
		if(selector == null){ selector = 0; }
		String localized_name = null;
		JSONObject localized_data = publicInfo_localized_data(context, selector, language);
		if(localized_data != null){
			try {
				localized_name = localized_data.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return localized_name;
	}
	/**
	 * Returns the HTML as stored text; nothing here renders or checks it.
	 */
	public static String localized_infoHTML(Context context, Integer selector, String language){
		if(language == null){ language = "en_US"; }
		if(selector == null){ selector = 0; }
		String localized_infoHTML = null;
		JSONObject localized_data = publicInfo_localized_data(context, selector, language);
		if(localized_data != null){
			try {
				localized_infoHTML = localized_data.getString("infoHTML");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
 	    return localized_infoHTML;
	}
	/**
	 * Feeds the four share_ getters below. Null when the chosen localized entry has no "share"
	 * object or when any earlier step fails.
	 */
	public static JSONObject localized_share(Context context, Integer selector, String language){
		if(language == null){ language = "en_US"; }
		if(selector == null){ selector = 0; }
		JSONObject localized_share = null;
		JSONObject localized_data = publicInfo_localized_data(context, selector, language);
		if(localized_data != null){
			try {
				localized_share = localized_data.getJSONObject("share");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return localized_share;
	}
	/**
	 * Each share_ getter repeats the whole chain through localized_share and
	 * publicInfo_localized_data, so reading link, image, title and message one after another
	 * parses the settings up to twelve times.
	 */
	public static String share_link(Context context, Integer selector, String language){
		if(language == null){ language = "en_US"; }
		if(selector == null){ selector = 0; }
		String share_link = null;
		JSONObject share = localized_share(context, selector, language);
		if(share != null){
			try {
				share_link = share.getString("link");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return share_link;
	}
	public static String share_image(Context context, Integer selector, String language){
		if(language == null){ language = "en_US"; }
		if(selector == null){ selector = 0; }
		String share_image = null;
		JSONObject share = localized_share(context, selector, language);
		if(share != null){
			try {
				share_image = share.getString("image");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return share_image;
	}
	/**
	 * The title is stored under the short key "ttl", not "title".
	 */
	public static String share_title(Context context, Integer selector, String language){
		if(language == null){ language = "en_US"; }
		if(selector == null){ selector = 0; }
		String share_title = null;
		JSONObject share = localized_share(context, selector, language);
		if(share != null){
			try {
				share_title = share.getString("ttl");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return share_title;
	}
	public static String share_msg(Context context, Integer selector, String language){
		if(language == null){ language = "en_US"; }
		if(selector == null){ selector = 0; }
		String share_msg = null;
		JSONObject share = localized_share(context, selector, language);
		if(share != null){
			try {
				share_msg = share.getString("msg");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return share_msg;
	}

	/**
	 * Uses the same selector rules as publicInfo_websites, but reads the entry's "email" array;
	 * null on a bad index or a missing array.
	 */
	public static JSONArray publicInfo_emails(Context context, Integer selector){
		if(selector == null){ selector = 0; }
		JSONArray emails = null;
		JSONArray public_info = publicInfoArray(context);
		if(public_info != null){
			try {
				emails = public_info.getJSONObject(selector).getJSONArray("email");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return emails;
	}
	/**
	 * Same as publicInfo_emails, but reads the entry's "phone" array.
	 */
	public static JSONArray publicInfo_phones(Context context, Integer selector){
		if(selector == null){ selector = 0; }
		JSONArray phones = null;
		JSONArray public_info = publicInfoArray(context);
		if(public_info != null){
			try {
				phones = public_info.getJSONObject(selector).getJSONArray("phone");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return phones;
	}
	public static String apple_cert_fname(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		String apple_cert_fname = null;
	    try {
	    	apple_cert_fname = this_object.getString("apple_cert_fname");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return apple_cert_fname;
	}
	public static String apple_cert_pass(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		String apple_cert_pass = null;
	    try {
	    	apple_cert_pass = this_object.getString("apple_cert_pass");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return apple_cert_pass;
	}
	/**
	 * Declared without static, unlike most getters here, so a caller needs a ServerSettingHandler
	 * instance even though the method uses no instance state. The next five methods are declared
	 * the same way.
	 */
	public Boolean server_active(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Boolean server_active = null;
	    try {
	    	server_active = this_object.getBoolean("server_active");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return server_active;
	}

	public Integer predefinedMessagesLastUpdate(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Integer predefinedMessagesLastUpdate = null;
	    try {
	    	predefinedMessagesLastUpdate = this_object.getInt("predefinedMessagesLastUpdate");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return predefinedMessagesLastUpdate;
	}
	public String predefinedMessagesURL(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		String predefinedMessagesURL = null;
	    try {
	    	predefinedMessagesURL = this_object.getString("predefinedMessagesURL");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return predefinedMessagesURL;
	}
	public Integer minMinutesForAppointment(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Integer minMinutesForAppointment = null;
	    try {
	    	minMinutesForAppointment = this_object.getInt("minMinutesForAppointment");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return minMinutesForAppointment;
	}

	public Integer TMCType(Context context){
    	JSONObject settings = ServerSettingHandler.server_info(context);
		Integer TMCType = null;
	    try {
	    	TMCType = settings.getInt("TMCType");
     	} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return TMCType;
	}

	public Boolean CanDisableAdv(Context context){
    	JSONObject settings = ServerSettingHandler.server_info(context);
    	Boolean CanDisableAdv = null;
	    try {
	    	CanDisableAdv = settings.getBoolean("CanDisableAdv");
    	} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return CanDisableAdv;
	}

	public static Integer firstStageCallResponse(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Integer firstStageCallResponse = null;
	    try {
	    	firstStageCallResponse = this_object.getInt("firstStageCallResponse");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return firstStageCallResponse;
	}
	public static Integer first_radius(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Integer first_radius = null;
	    try {
	    	first_radius = this_object.getInt("first_radius");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return first_radius;
	}
	
	/**
	 * Logs the value before returning it, so an absent key logs "require_password: null".
	 */
	public static Boolean require_password(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Boolean require_password = null;
	    try {
	    	require_password = this_object.getBoolean("require_password");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    Log.i("IQTaxi", "require_password: "+require_password);
 	    return require_password;
	}

	public static Boolean contactDriverEnabled(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Boolean contactDriverEnabled = null;
		try {
			contactDriverEnabled = this_object.getBoolean("contactDriverEnabled");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return contactDriverEnabled;
	}
	public static Integer estimatedTimeMethod(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Integer estimatedTimeMethod = null;
		try {
			estimatedTimeMethod = this_object.getInt("estimatedTimeMethod");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return estimatedTimeMethod;
	}
	public static Integer estimatedTaxiSpeed(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Integer estimatedTaxiSpeed = null;
		try {
			estimatedTaxiSpeed = this_object.getInt("estimatedTaxiSpeed");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return estimatedTaxiSpeed;
	}
	public static String smartaxiURL(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		String smartaxiURL = null;
		try {
			smartaxiURL = this_object.getString("smartaxiURL");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return smartaxiURL;
	}
	/**
	 * Reads the key "PassengerDestMode", with a capital P, into a primitive int preset to 0. An
	 * absent key therefore yields 0 rather than null, boxed into the Integer return.
	 */
	public static Integer getPassengerDestMode(Context context){
		int dstMode = 0;
		JSONObject this_object = ServerSettingHandler.server_info(context);
		try {
			dstMode = this_object.getInt("PassengerDestMode");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dstMode;
	}

	/**
	 * Preset to false, so an absent key or a value that is not a boolean reads as disabled;
	 * fbInviteEnabled and citiesEnabled follow the same rule.
	 */
	public static Boolean campaignsEnabled(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Boolean value = false;
		try {
			value = this_object.getBoolean("campaignsEnabled");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}
	public static Boolean fbInviteEnabled(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Boolean value = false;
		try {
			value = this_object.getBoolean("fbInviteEnabled");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}
	public static String customer_tutorial_url(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		String customer_tutorial_url = null;
		try {
			customer_tutorial_url = this_object.getString("customer_tutorial_url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return customer_tutorial_url;
	}
	public static String postfix_url(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		String postfix_url = null;
		try {
			postfix_url = this_object.getString("postfix_url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return postfix_url;
	}
	public static Boolean citiesEnabled(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Boolean value = false;
		try {
			value = this_object.getBoolean("citiesEnabled");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}
	public static Integer call_max_distance(Context context){
		JSONObject this_object = ServerSettingHandler.server_info(context);
		Integer call_max_distance = null;
		try {
			call_max_distance = this_object.getInt("call_max_distance");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	    return call_max_distance;
	}

	/**
	 * Tests has() before reading, so an absent key returns false quietly, without printing a stack
	 * trace. A present value that is not a boolean still throws and leaves false, and a null
	 * settings object also gives false.
	 */
	public static Boolean sms_call_enabled(Context context){
		JSONObject setting = ServerSettingHandler.server_info(context);
		Boolean sms_call_enabled = false;
		if (setting != null) {
			try {
				if (setting.has("sms_call_enabled")) {
					sms_call_enabled = setting.getBoolean("sms_call_enabled");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return sms_call_enabled;
	}

	/**
	 * Looks up MAPBOX_TOKEN_KEY inside the settings JSON. The has() test keeps an absent key
	 * silent and returns null, and getString would turn a numeric value into its text.
	 */
	public static String mapBoxToken(Context context){
		JSONObject setting = ServerSettingHandler.server_info(context);
		String _mapBoxToken =null;
		try {
			if(setting.has(MAPBOX_TOKEN_KEY)) {
				_mapBoxToken=setting.getString(MAPBOX_TOKEN_KEY);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return _mapBoxToken;
	}
	/**
	 * Returns the stored text unchanged, or "MAPBOX", the name of MapWrapper.MapType.MAPBOX, when
	 * the key is absent. The stored value is not checked against the MapType names here.
	 */
	public static String mapTypes(Context context){
		JSONObject setting = ServerSettingHandler.server_info(context);
		String _types =null;
		try {
			_types=setting.getString(MAPTYPES_KEY);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// getString never returns null for a key that is present, so _types is null only after the
		// exception for an absent key.
		if(_types==null){
			_types= MapWrapper.MapType.MAPBOX.name();
		}
		return _types;
	}
}
