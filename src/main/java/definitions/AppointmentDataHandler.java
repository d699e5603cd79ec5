/*
 * Stores one appointment JSON object and one new-date string in the app's default
 * SharedPreferences, under the keys "appointment_data" and "appointment_new_date". Saves use
 * apply(), which updates the in-memory preferences at once and writes to disk in the background,
 * so a read right after a save already sees the new value.
 */
package definitions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentDataHandler {
	
	/**
	 * Reassigned from the passed context at the start of every method, so no method relies on a
	 * value left by an earlier call.
	 */
	static SharedPreferences shared_preferences;

	public static void save_appointment_data(Context context, JSONObject data){
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
			shared_preferences.edit().putString("appointment_data", data.toString() ).apply();
		Log.i("CallDataHandler", "saved: " + data);
	}

	public static JSONObject appointment_data(Context context){
		JSONObject json_data = null;
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String data = shared_preferences.getString("appointment_data", "");
		try {
			// With nothing saved, the default "" fails to parse, the JSONException is printed and
			// null is returned, so callers must check for null.
			json_data = new JSONObject(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return  json_data;
	}

	public static void save_appointment_new_date(Context context, String date){
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
			shared_preferences.edit().putString("appointment_new_date", date ).apply();
		Log.i("AppointmentHandler", "saved: " + date);
	}

	public static String appointment_new_date(Context context){
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns "" when no date has been saved.
		String date = shared_preferences.getString("appointment_new_date", "");
		Log.i("AppointmentHandler", "got: "  + date);
		return  date;
	}
}
