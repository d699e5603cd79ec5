/*
 * Saves and reads the state of a taxi call in the default SharedPreferences: pick-up address, city
 * and coordinates, the full call JSON, a payment estimate and a taxi number. Each value has a save
 * method and a reader using the same key. String readers return "" when nothing is stored, and the
 * int coordinate readers return -1. The coordinates have String and int variants that share the
 * keys "pick_up_long" and "pick_up_lat", so whichever variant saved last decides the type the key
 * holds.
 */
package definitions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CallDataHandler {
	
	/**
	 * Fetched again from the context at the start of each method, so it carries no state between
	 * calls.
	 */
	static SharedPreferences shared_preferences;

	public static void save_pick_up_address(Context context, String address){
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
			shared_preferences.edit().putString("pick_up_address", address ).apply();
		Log.i("CallDataHandler", "saved: " + address);
	}

	public static String pick_up_address(Context context){
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// An empty string, not null, means that no address was saved.
		String address = shared_preferences.getString("pick_up_address", "");
		Log.i("CallDataHandler", "got: "  + address);
		return  address;
	}

	public static void save_pick_up_city(Context context, String city){
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		shared_preferences.edit().putString("pick_up_city", city ).apply();
		Log.i("CallDataHandler", "saved: " + city);
	}

	public static String pick_up_city(Context context){
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String city = shared_preferences.getString("pick_up_city", "");
		Log.i("CallDataHandler", "got: "  + city);
		return  city;
	}

	public static void save_pick_up_long(Context context, String longitude){
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
			shared_preferences.edit().putString("pick_up_long", longitude ).apply();
			Log.i("CallDataHandler", "saved: " + longitude);
		}

	public static String pick_up_long(Context context){
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String longitude = shared_preferences.getString("pick_up_long", "");
		Log.i("CallDataHandler", "got: "  + longitude);
		return  longitude;
	}

	public static void save_pick_up_lat(Context context, String latitude){
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
			shared_preferences.edit().putString("pick_up_lat", latitude ).apply();
			Log.i("CallDataHandler", "saved: " + latitude);
		}

	public static String pick_up_lat(Context context){
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String latitude = shared_preferences.getString("pick_up_lat", "");
		Log.i("CallDataHandler", "got: "  + latitude);
		return  latitude;
	}

	/**
	 * Writes the same key as save_pick_up_long, replacing any String stored there with an int.
	 */
	public static void save_pick_up_long_int(Context context, int longitude){
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		shared_preferences.edit().putInt("pick_up_long", longitude ).apply();
		Log.i("CallDataHandler", "saved: " + longitude);
	}

	public static int pick_up_long_int(Context context){
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// -1 is returned when nothing has been saved under this key.
		int longitude = shared_preferences.getInt("pick_up_long", -1);
		Log.i("CallDataHandler", "got: "  + longitude);
		return  longitude;
	}

	/**
	 * Shares the key "pick_up_lat" with save_pick_up_lat; the later save replaces both the earlier
	 * value and its type.
	 */
	public static void save_pick_up_lat_int(Context context, int latitude){
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		shared_preferences.edit().putInt("pick_up_lat", latitude ).apply();
		Log.i("CallDataHandler", "saved: " + latitude);
	}

	public static int pick_up_lat_int(Context context){
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int latitude = shared_preferences.getInt("pick_up_lat", -1);
		Log.i("CallDataHandler", "got: "  + latitude);
		return  latitude;
	}

	public static void save_call_taxi_data(Context context, JSONObject data){
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// The object is stored as its JSON text, so call_taxi_data returns a newly parsed
			// JSONObject, not the instance passed in here.
			shared_preferences.edit().putString("call_taxi_data", data.toString() ).apply();
		Log.i("CallDataHandler", "saved: " + data);
	}

	public static JSONObject call_taxi_data(Context context){
		JSONObject json_data = null;
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String data = shared_preferences.getString("call_taxi_data", "");
		try {
			// Parsing the default "" throws, so the method returns null when no call data has been
			// saved.
			json_data = new JSONObject(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return  json_data;
	}

	public static void save_pay(Context context, String cost){
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		 // Stored under "payment" and read back by getEstimated, whose name does not match the
		 // key.
		 shared_preferences.edit().putString("payment", cost ).apply();
	}

	public static String getEstimated(Context context){
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns "" when save_pay has not stored a payment.
		String cost = shared_preferences.getString("payment","");
		Log.i("CallDataHandlerVAR", "got: "  + cost);
		return  cost;
	}


	public static void save_call_taxi_num(Context context, String taxi_num){
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
			shared_preferences.edit().putString("call_taxi_num", taxi_num ).apply();
		Log.i("CallDataHandler", "saved: " + taxi_num);
	}

	public static String call_taxi_num(Context context){
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns "" when no taxi number has been saved.
		String taxi_num = shared_preferences.getString("call_taxi_num", "");
		return  taxi_num;
	}
}
