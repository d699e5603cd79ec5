/*
 * Records a call that ended unexpectedly: its call id, a time stored as a long, and a driver id,
 * each under its own key in the default SharedPreferences. Readers return "" for a missing id and
 * 0 for a missing time. A saved time of 0 therefore looks the same as no saved time.
 */
package definitions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class CallUnexpectedKilled {

	/**
	 * Refetched from the context by each method, so it never carries state between calls.
	 */
	static SharedPreferences shared_preferences;

	public static void save_killed_call_id(Context context, String call_id){
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
			shared_preferences.edit().putString("killed_call", call_id ).apply();
		Log.i("CallUnexpectedKilled", "saved killed_call id: " + call_id);
	}

	public static String killed_call_id(Context context){
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String call_id = shared_preferences.getString("killed_call", "");
		Log.i("CallDataHandler", "got killed_call id: "  + call_id);
		return  call_id;
	}

	public static void save_killed_time(Context context, long time){
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
			shared_preferences.edit().putLong("killed_time", time ).apply();
		Log.i("CallUnexpectedKilled", "saved killed_call time: " + time);
	}

	public static Long killed_time(Context context){
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The primitive long from getLong is boxed into a Long, so the result is never null.
		Long time = shared_preferences.getLong("killed_time", 0);
		Log.i("CallDataHandler", "got killed_call time: "  + time);
		return  time;
	}

	public static void save_killed_driver_id(Context context, String d_id){
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		shared_preferences.edit().putString("killed_d_id", d_id ).apply();
	}

	public static String killed_driver_id(Context context){
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String d_id = shared_preferences.getString("killed_d_id", "");
		// Returns "" when no driver id has been saved.
		return  d_id;
	}
}
