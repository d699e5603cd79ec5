/*
 * Keeps a map from server ids to calendar ids as one JSON object string under the preferences key
 * "appoinments_map". Every read and write goes through get_map, which creates an empty map the
 * first time it finds no key. insert_new and delete_server_id load the whole object, change one
 * entry and write the whole string back.
 */
package definitions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentsMappingHandler {
	
	static SharedPreferences shared_preferences;

	public static void create_map(Context context){
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		JSONObject map = new JSONObject() ;
		shared_preferences.edit().putString("appoinments_map", map.toString() ).apply();
		Log.i("CabApp","appoinments_map: " + map);
	}

	public static JSONObject get_map(Context context){
		JSONObject mapping = null;
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// "empty" is a default meaning the key was never written; a saved map is JSON object text
		// such as "{}", so the two cannot be confused.
		String response =shared_preferences.getString("appoinments_map", "empty");
		Log.i("CabApp","appoinments_map: " + response);

		if (response.equals("empty")){
			create_map(context);
			// The re-read returns "{}" because apply() in create_map updates the in-memory
			// preferences immediately, before the disk write finishes.
			response =shared_preferences.getString("appoinments_map", "empty");
		}

		try {
			mapping = new JSONObject(response);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mapping;
	}

	public static void insert_new(Context context, String server_id, String calendar_id){
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		JSONObject map = get_map(context);
		try {
			// A server id already present gets its calendar id replaced, so each server id maps to
			// one calendar id; inserting ("7","a") and then ("7","b") leaves {"7":"b"}.
			map.put(server_id, calendar_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		shared_preferences.edit().putString("appoinments_map", map.toString() ).apply();
		Log.i("CabApp","appoinments_map updated: " + map);
	}

	public static String get_calendar_id(Context context, String server_id){
		String calendar_id = "";
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		JSONObject map = get_map(context);
		try {
			// A server id that is not in the map makes getString throw JSONException, so the
			// method returns "".
			calendar_id = map.getString(server_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return  calendar_id;
	}

	public static void delete_server_id(Context context, String server_id){
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		JSONObject map = get_map(context);
		// Removing an absent id leaves the map unchanged, but it is still written back.
		map.remove(server_id);
		shared_preferences.edit().putString("appoinments_map", map.toString() ).apply();
		Log.i("CabApp","appoinments_map updated after removal: " + map);

	}

}
