/*
 * Keeps the signed-in user's server profile and per-user app settings in the app's default
 * SharedPreferences. The profile is stored as one JSON string under "UserProfile", and every field
 * getter reparses it through user_profile and info, returning null when the profile, the info
 * object or the field is absent. Settings such as language, distance units, interval time, map
 * options and favorites use keys prefixed with the email read from that profile, so a profile
 * should be saved first. Several getters fill in a missing setting from the device locale, the
 * profile or ServerSettingHandler and persist it, so later reads return the stored value. The
 * save_* field methods rewrite the whole profile string.
 */
package definitions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Locale;

import map.MapWrapper;

import objects.Favorite;
import objects.ISODate;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileHandler {
	/**
	 * Shared by every method and reassigned from the passed Context before use; save_favorites
	 * reads it without assigning it, so some other method of this class must have run first in the
	 * process.
	 */
	static SharedPreferences shared_preferences;

	//Save user profile
	public static void save_user_profile(Context context, JSONObject response) {
		
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// apply() writes to disk in the background, but the new value is visible to reads in this
		// process immediately, so a getter called right after sees it.
		shared_preferences.edit().putString("UserProfile", response.toString()).apply();
		Log.i("IQTaxi", "UserProfile saved");
	}
	
	//Save user open password
	public static void save_user_open_pass(Context context, String password) {
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		shared_preferences.edit().putString("saved_open_password", password).apply();
		Log.i("IQTaxi", "UserOpenPass");
	}

	public static String user_open_pass(Context context) {
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns the empty string when no password has been saved.
		String open_password = shared_preferences.getString("saved_open_password", "");
		return open_password;
	}

	//Save user's language
	public static void save_user_language(Context context, String language) {
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Keyed by email so each account keeps its own language; before any profile is stored,
		// email() returns null and the concatenation gives the prefix "null".
		shared_preferences.edit().putString(email(context)+"saved_user_lang", language).apply();
		Log.i("IQTaxi", "UserLang: "+language);
	}
	
	//Save user's Driver choice
	public static void save_user_driver_choice(Context context, Boolean driver_choice) {
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		shared_preferences.edit().putBoolean("driver_checked", driver_choice).apply();
	}
	
	//Returns user's Driver choice
	public static Boolean get_driver_choice(Context context) {
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Boolean d_choice = shared_preferences.getBoolean("driver_checked", false);
		return d_choice;
	}
	
	
	/**
	 * Returns the saved language, or on first use derives one from the device locale or the server
	 * default, saves it and returns it.
	 */
	public static String user_language(Context context) {
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String user_language_string = shared_preferences.getString(email(context)+"saved_user_lang", "");
		
		if (user_language_string=="") {
			String device_lang = Locale.getDefault().toString();
			Log.i("IQTaxi", "device language: "+device_lang);
			// Locale.toString() must match an entry exactly, so "en_US" or "de" qualifies, while
			// "en_GB" is not listed and falls through to the server default.
			String lang_array[] = {"en", "el", "de", "ro", "es", "tr", "ar", "bg", "en_US", "el_GR", "de_DE", "ro_RO", "es_ES", "tr_TR", "ar_SA", "bg_BG"};
			Boolean isTheObjectThere = Arrays.asList(lang_array).contains(device_lang);
			if (isTheObjectThere) {
				Log.i("IQTaxi", "supports that lang");
				// Expands the matched code to its language_COUNTRY form, for example "de" becomes
				// "de_DE" and "el_GR" stays "el_GR"; none of the listed codes contains an
				// earlier-checked pair, so the order of tests does not change the result.
				if (device_lang.toLowerCase().contains("en")) { device_lang = "en_US"; } 
				else if (device_lang.toLowerCase().contains("de")){ device_lang = "de_DE"; } 
				else if (device_lang.toLowerCase().contains("el")){ device_lang = "el_GR"; } 
				else if (device_lang.toLowerCase().contains("ro")){ device_lang = "ro_RO"; } 
				else if (device_lang.toLowerCase().contains("es")){ device_lang = "es_ES"; } 
				else if (device_lang.toLowerCase().contains("tr")){ device_lang = "tr_TR"; } 
				else if (device_lang.toLowerCase().contains("ar")){ device_lang = "ar_SA"; } 
				else if (device_lang.toLowerCase().contains("bg")){ device_lang = "bg_BG"; } 
				Log.i("IQTaxi", "device_lang: "+device_lang);
				save_user_language(context, device_lang);
				user_language_string = device_lang;
			} else { // does not support that lang so get server setting
				Log.i("IQTaxi", "does not support that lang so get server setting: "+ServerSettingHandler.defaultLanguage(context));
				// Saving the server default means later calls return it directly instead of
				// checking the locale again.
				save_user_language(context, ServerSettingHandler.defaultLanguage(context));
				user_language_string = ServerSettingHandler.defaultLanguage(context);
			}
			Log.i("UserProfile", "Language: "+user_language_string);
		}
		return user_language_string;
	}
	
	
	//Save user's Distance Metric
	public static void save_user_distance_metric(Context context, String metrics) {
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		shared_preferences.edit().putString(email(context)+"saved_user_distance_metrics", metrics).apply();
		Log.i("IQTaxi", "UserLang: "+metrics);
	}
	
	/**
	 * When nothing is stored for this email, the fallback is the DistanceUnits field of the stored
	 * profile info, which is then persisted under the per-user key.
	 */
	public static String user_distance_metric(Context context) {
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String metrics_string = shared_preferences.getString(email(context)+"saved_user_distance_metrics", "");

		if (metrics_string == "") { // if empty then get from server settings
			save_user_distance_metric(context, DistanceUnits(context));
			metrics_string = DistanceUnits(context);
			Log.i("UserProfile", "Distance Metrics: "+metrics_string);
		}
		
		return metrics_string;
	}

	//Save user's interval time
	public static void save_user_interval_time(Context context, String time) {
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		shared_preferences.edit().putString(email(context)+"saved_user_interval_time", time).apply();
		Log.i("IQTaxi", "UserInterval time: "+time);
	}
	
	public static String user_interval_time(Context context) {
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String user_interval_time = shared_preferences.getString(email(context)+"saved_user_interval_time", "");

		if (user_interval_time == "") { // if empty then get from server settings
			// The server interval value is stored as its toString() text, so callers get a String
			// and must parse it themselves.
			save_user_interval_time(context, ServerSettingHandler.interval_time(context).toString());
			user_interval_time = ServerSettingHandler.interval_time(context).toString();
			Log.i("UserProfile", "Interval time First: "+user_interval_time);
		}
		
		return user_interval_time;
	}


	//get user profile from SharedPreferences
	public static JSONObject user_profile(Context context) {
		// Reparses the stored string on every call; nothing is cached, so each getter below pays
		// one full parse.
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String user_profile_string = shared_preferences.getString("UserProfile", "");
		JSONObject user_profile = null;
		try {
			// With nothing stored the default "" is not a JSON object, the constructor throws, and
			// the method returns null.
			user_profile = new JSONObject(user_profile_string);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return user_profile;
	}

	// Print the user profile for debugging
	public static void printer(Context context) {
		JSONObject user_profile = user_profile(context);
		Log.i("User profile: ", String.valueOf(user_profile));
	}

	
	//Parses JSON an returns error
	public static Integer error(Context context) {
		// Returns null when there is no profile or when "error" is missing or not convertible to
		// an int.
		JSONObject user_profile = user_profile(context);
		Integer error = null;
		if (user_profile != null) {
			try {
				error = user_profile.getInt("error");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return error;
	}
	
	//Parses JSON an returns result
	public static String result(Context context) {
		JSONObject user_profile = user_profile(context);
		String result = null;
		if (user_profile != null) {
			try {
				result = user_profile.getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	//Parses JSON an returns resultCode
	public static Integer resultCode(Context context) {
		JSONObject user_profile = user_profile(context);
		Integer resultCode = null;
		if (user_profile != null) {
			try {
				resultCode = user_profile.getInt("resultCode");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return resultCode;
	}
	
	//Parses JSON an returns token
	public static String token(Context context) {
		JSONObject user_profile = user_profile(context);
		String token = null;
		if (user_profile != null) {
			try {
				token = user_profile.getString("token");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return token;
	}

	//Parses JSON an returns info JSON object
	public static JSONObject info(Context context) {
		// Every info-based getter goes through this method, so a profile without an "info" object
		// makes all of them return null.
		JSONObject user_profile = user_profile(context);
		JSONObject info = null;
		if (user_profile != null) {
			try {
				info = user_profile.getJSONObject("info");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return info;
	}

	//Returns email
	public static String email(Context context) {

		// The result is the prefix of every per-user settings key in this class.
		JSONObject info = info(context);
		String email = null;
		if (info != null) {
			try {
				email = info.getString("email");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return email;
	}
	
	//Returns md5 password
	public static String md5_pass(Context context) {
		JSONObject info = info(context);
		String md5_pass = null;
		if (info != null) {
			try {
				// Returns the stored "pass" value as it is; nothing here hashes it.
				md5_pass = info.getString("pass");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return md5_pass;
	}


	//Returns fname
	public static String fname(Context context) {
		JSONObject info = info(context);
		String fname = null;
		if (info != null) {
			try {
				fname = info.getString("fname");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return fname;
	}

	//Returns sname
	public static String sname(Context context) {
		JSONObject info = info(context);
		String sname = null;
		if (info != null) {
			try {
				sname = info.getString("sname");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return sname;
	}

	//Returns address
	public static String address(Context context) {
		JSONObject info = info(context);
		String address = null;
		if (info != null) {
			try {
				address = info.getString("address");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return address;
	}
	
	//Returns city
	public static String city(Context context) {
		JSONObject info = info(context);
		String city = null;
		if (info != null) {
			try {
				city = info.getString("city");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return city;
	}


	//Returns country, or the server default country when no profile info is stored
	public static String country(Context context) {
		JSONObject info = info(context);
		String country = null;
		if (info != null) {
			try {
				country = info.getString("country");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// The server default is used only when the whole info object is missing; if info
			// exists without "country", the result stays null.
			country = ServerSettingHandler.defaultCountry(context);
		}
		return country;
	}

	//Returns mobile
	public static String mobile(Context context) {
		JSONObject info = info(context);
		String mobile = null;
		if (info != null) {
			try {
				mobile = info.getString("mobile");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return mobile;
	}

	//Returns serverid
	public static Integer serverid(Context context) {
		JSONObject info = info(context);
		Integer serverid = null;
		if (info != null) {
			try {
				serverid = info.getInt("serverid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return serverid;
	}


	//Returns date registered
	public static String dateReg(Context context) {
		JSONObject info = info(context);
		String dateReg = null;
		if (info != null) {
			try {
				dateReg = info.getString("dateReg");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return dateReg;
	}
	
	//Returns activated
	public static Boolean activated(Context context) {
		JSONObject info = info(context);
		Boolean activated = null;
		if (info != null) {
			try {
				activated = info.getBoolean("activated");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return activated;
	}

	//Returns canceledCalls
	public static Integer canceledCalls(Context context) {
		JSONObject info = info(context);
		Integer canceledCalls = null;
		if (info != null) {
			try {
				canceledCalls = info.getInt("canceledCalls");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return canceledCalls;
	}


	//Returns dateLastCall
	public static String dateLastCall(Context context) {
		JSONObject info = info(context);
		String dateLastCall = null;
		if (info != null) {
			try {
				dateLastCall = info.getString("dateLastCall");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return dateLastCall;
	}

	//Returns userComment
	public static String userComment(Context context) {
		JSONObject info = info(context);
		String userComment = null;
		if (info != null) {
			try {
				userComment = info.getString("userComment");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return userComment;
	}
	
	//Returns user_type
	public static Integer user_type(Context context) {
		JSONObject info = info(context);
		Integer user_type = null;
		if (info != null) {
			try {
				user_type = info.getInt("user_type");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return user_type;
	}
	
	//Returns geoX
	public static Integer geoX(Context context) {
		JSONObject info = info(context);
		Integer geoX = null;
		if (info != null) {
			try {
				geoX = info.getInt("geoX");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return geoX;
	}
	
	//Returns geoY
	public static Integer geoY(Context context) {
		JSONObject info = info(context);
		Integer geoY = null;
		if (info != null) {
			try {
				geoY = info.getInt("geoY");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return geoY;
	}
	
	//Returns date/time format
	public static String DateTimeFormat(Context context) {
		JSONObject info = info(context);
		String DateTimeFormat = null;
		if (info != null) {
			try {
				DateTimeFormat = info.getString("DateTimeFormat");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return DateTimeFormat;
	}
	
	//Returns distance units
	public static String DistanceUnits(Context context) {
		JSONObject info = info(context);
		String DistanceUnits = null;
		if (info != null) {
			try {
				DistanceUnits = info.getString("DistanceUnits");
				Log.i("IQTaxi", "Server DistanceUnits: "+DistanceUnits);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return DistanceUnits;
	}

	public static String Currency(Context context) { //Returns Currency
		JSONObject info = info(context);
		String Currency = null;
		if (info != null) {
			try {
				Currency = info.getString("Currency");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return Currency;
	}
	
	//Returns CallCenterGetCost
	public static Boolean CallCenterGetCost(Context context) {
		JSONObject info = info(context);
		Boolean CallCenterGetCost = null;
		if (info != null) {
			try {
				CallCenterGetCost = info.getBoolean("CallCenterGetCost");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return CallCenterGetCost;
	}
	
	//Returns promoCode (user promo code)
	public static String promoCode(Context context) {
		JSONObject info = info(context);
		String promoCode = null;
		if (info != null) {
			try {
				promoCode = info.getString("promoCode");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return promoCode;
	}

	//Save user's gcm_id
	public static void save_gcm_id(Context context, String gcm_id) {
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		shared_preferences.edit().putString("gcm_id", gcm_id).apply();
		Log.i("UserPreferences", "saved id: "+gcm_id);
	}
	
	//Returns gcm_id
	public static String gcm_id(Context context) {
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Returns "" rather than null when nothing is stored, so callers can test with isEmpty().
		String registrationId = shared_preferences.getString("gcm_id", "");
		if (registrationId.isEmpty()) {
			Log.i("UserPreferences", "Not stored gcm id");
			registrationId = "";
		} else {    
			Log.i("UserPreferences", "gcm id: "+registrationId);        
		}  
		
		return registrationId;
	}

	//Save user's autologin status
	public static void save_autologin(Context context, Boolean value) {
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		shared_preferences.edit().putBoolean("autologin", value).apply();
		Log.i("UserPreferences", "autologin id: "+value);
	}
	
	//Returns user's autologin status
	public static Boolean autologin(Context context) {
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Boolean autologin = shared_preferences.getBoolean("autologin", false);
		return autologin;
	}
	
	//Save new fname to SharedPreferences
	public static void save_fname(Context context, String new_value) {
		// Profile and info come from two separate parses, so the changed info must be put back
		// into the profile before the profile is saved; with no stored profile nothing is written.
		JSONObject user_profile = user_profile(context);
		JSONObject info = info(context);
		if(user_profile != null && info !=null) {
			try {
				info.put("fname", new_value);
				user_profile.put("info", info);
				save_user_profile(context, user_profile);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	//Save new sname to SharedPreferences
	public static void save_sname(Context context, String new_value) {
		JSONObject user_profile = user_profile(context);
		JSONObject info = info(context);
		if(user_profile != null && info !=null) {
			try {
				info.put("sname", new_value);
				user_profile.put("info", info);
				save_user_profile(context, user_profile);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	//Save new email to SharedPreferences
	public static void save_email(Context context, String new_value) {
		JSONObject user_profile = user_profile(context);
		JSONObject info = info(context);
		if(user_profile != null && info !=null) {
			try {
				// Changing the email changes the prefix of every per-user key, so settings saved
				// under the old email are no longer found.
				info.put("email", new_value);
				user_profile.put("info", info);
				save_user_profile(context, user_profile);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	//Save new mobile to SharedPreferences
	public static void save_mobile(Context context, String new_value) {
		JSONObject user_profile = user_profile(context);
		JSONObject info = info(context);
		if(user_profile != null && info !=null) {
			try {
				info.put("mobile", new_value);
				user_profile.put("info", info);
				save_user_profile(context, user_profile);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	//Save new country to SharedPreferences
		public static void save_cnty(Context context, String new_value) {
			JSONObject user_profile = user_profile(context);
			JSONObject info = info(context);
			if(user_profile != null && info !=null) {
				try {
					info.put("country", new_value);
					user_profile.put("info", info);
					save_user_profile(context, user_profile);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		//Save new country code to SharedPreferences
		public static void save_cntyCode(Context context, String new_value) {
			JSONObject user_profile = user_profile(context);
			JSONObject info = info(context);
			if(user_profile != null && info !=null) {
				try {
					info.put("countryCode", new_value);
					user_profile.put("info", info);
					save_user_profile(context, user_profile);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		public static String get_countryCode(Context context) {
			JSONObject info = info(context);
			String country_code = null;
			if (info != null) {
				try {
					country_code = info.getString("countryCode");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return country_code;
		}

	public static void save_user_map_touch_enabled(Context context, boolean value) {
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		shared_preferences.edit().putBoolean(email(context)+"saved_user_map_touch_enabled", value).apply();
		debug("User map touch: " + value);
	}

	/**
	 * The body is empty, so messages passed here are discarded.
	 */
	private static void debug(String s) {
	}


	public static boolean user_map_touch_enabled(Context context) {
		String key = email(context)+"saved_user_map_touch_enabled";
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean touch_enabled = shared_preferences.getBoolean(key, false);
		// When the key is absent the default false is written, so the stored value exists and is
		// returned on later calls.
		if(!shared_preferences.contains(key)) {
			save_user_map_touch_enabled(context, touch_enabled);
			debug("user_map_touch_enabled: " + touch_enabled);
		}
		
		return touch_enabled;
	}

	public static void save_user_map_type(Context context, MapWrapper.MapType value) {
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		shared_preferences.edit().putString(email(context)+"saved_user_map_type", value.name()).apply();
		debug("User map type: " + value);
	}

	/**
	 * Returns the user's map type, replacing it with the first server-listed type, or the fallback
	 * constant, when none is stored or the stored name does not appear in the server list.
	 */
	public static MapWrapper.MapType user_map_type(Context context) {
		String key = email(context)+"saved_user_map_type";
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String user_map_type_string = shared_preferences.getString(key, MapWrapper.MapType.MAPBOX.name());
		String serverMapTypes = ServerSettingHandler.mapTypes(context);
		// contains() does a substring test on the comma-separated list; if the list is "X,Y" and
		// the stored value is "Z", the first entry "X" is chosen and saved.
		if(!shared_preferences.contains(key) || !serverMapTypes.contains(user_map_type_string)) {
			// User have no map selected or notset, or serverMaps don't containt user selected value, so update to server first map type or default mapbox
			MapWrapper.MapType value = MapWrapper.MapType.MAPBOX;
			if(serverMapTypes != null) {
				String[] parts = serverMapTypes.split(",");
				// Get type from first value
				if (parts.length > 0) {
					// valueOf needs the exact enum constant name, so list entries must match
					// MapWrapper.MapType names.
					value = MapWrapper.MapType.valueOf(parts[0]);
				}
			}
			save_user_map_type(context, value);
			user_map_type_string = value.name();
			debug("user_map_type: " + user_map_type_string);
		}
		
		return MapWrapper.MapType.valueOf(user_map_type_string);
	}

	// migrate
	public static Favorite[] oldFavorites(Context context) {
		String key = email(context)+"saved_user_favorites";
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// With nothing stored the default "[]" parses to an empty array, and an empty Favorite
		// array is returned.
		String favoritesJSON = shared_preferences.getString(key, "[]");
		debug("Read favorites: " + favoritesJSON);
		Gson gson = new Gson();
		Favorite[] favorites = new Favorite[0];
		try {
			JSONArray user_favs = new JSONArray(favoritesJSON);
			for(int fav=0; fav<user_favs.length(); fav++) {
				JSONObject oldFav =  user_favs.getJSONObject(fav);
				if (oldFav.has("lat")) {
					// Convert to int with precision 6
					double lat = oldFav.getDouble("lat");
					// Degrees become integer micro-degrees by truncation, for example 37.9838
					// becomes 37983800.
					int newLat = (int)(lat * 1E6);
					oldFav.put("lat", newLat);
				}
				if (oldFav.has("lng")) {
					double lng = oldFav.getDouble("lng");
					int newLng = (int)(lng * 1E6);
					oldFav.put("lng", newLng);
				}
				if (oldFav.has("name")) {
					String name = oldFav.getString("name");
					oldFav.put("descr", name);
					oldFav.remove("name");
				}
				if (oldFav.has("type")) {
					// The old "type" holds a FavoriteType constant name and is replaced by that
					// type's numeric id under "category".
					oldFav.put("category", Favorite.FavoriteType.valueOf(oldFav.getString("type")).getId());
					oldFav.remove("type");
				}
				// Gson maps the rewritten JSON onto Favorite, so the renamed keys must match
				// Favorite's field names.
				Favorite f = gson.fromJson(oldFav.toString(), Favorite.class);
				if(!oldFav.has("dateCreated")) {
					f.setDateCreated(new ISODate());
				}
				// ArrayUtils.add returns a new, longer array; if a JSONException stops the loop,
				// the favorites converted so far are returned.
				favorites = ArrayUtils.add(favorites, f);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return favorites;
	}
	
	public static void save_favorites(Context context, Favorite[] new_favorites ) {
		
		/*
		   Clear favs which destination is not set
		 */
		Favorite[] clearedFavorites = new Favorite[]{};
		// Only favorites whose isSet() is true are kept; the rest are dropped before writing.
		for(Favorite fav : new_favorites ) {
			if (fav.isSet()) {
				clearedFavorites = ArrayUtils.add(clearedFavorites, fav);
			}
		}
			
		// Same per-email key that oldFavorites reads, so saving replaces the previous list for
		// that account.
		String key = email(context)+"saved_user_favorites";
		Gson gson = new Gson();
		String favsJson = gson.toJson(clearedFavorites);
		shared_preferences.edit().putString(key, favsJson).apply();
		debug("Save favorites: " + favsJson);
	}
}
