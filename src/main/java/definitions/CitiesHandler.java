/*
 * Caches a JSON array of cities as text under the "cities" preferences key and parses it back on
 * demand. cities_jArray builds a new JSONArray from the stored text on every call.
 */
package definitions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

public class CitiesHandler {

	static SharedPreferences shared_preferences;


	public static void save_cities(Context context, JSONArray response){
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
			shared_preferences.edit().putString("cities", response.toString() ).apply();
		Log.i("CabApp","saved cities_list: " + response);
	}

	public static JSONArray cities_jArray(Context context){
		JSONArray cities_json = null;
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String cities_string = shared_preferences.getString("cities", "");
		try {
			// With no saved list, the default "" fails to parse, the exception is printed and null
			// is returned.
			cities_json = new JSONArray(cities_string);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return cities_json;
	}
}
