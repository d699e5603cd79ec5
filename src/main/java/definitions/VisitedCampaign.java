/*
 * Marks campaigns as visited by storing "YES" under the given campaign key in the default
 * SharedPreferences, and reads that marker back for the same key.
 */
package definitions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class VisitedCampaign {
	static SharedPreferences shared_preferences;
	
	//Save visited campaign from campaign+id
	public static void save_visited_campaign(Context context, String campaign_with_id) {
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		shared_preferences.edit().putString(campaign_with_id, "YES").apply();
		Log.i("VisitedCampaignHandler", "saved campaign_with_id: "+campaign_with_id);
	}
	
	//check if campaign id has been visited
	public static String visited_campaign(Context context, String campaign_with_id) {
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns "" for a campaign never saved, so callers compare against "YES".
		String visited = shared_preferences.getString(campaign_with_id, "");
		Log.i("VisitedCampaignHandler", "got campaign_with_id: "+visited);
		return visited;
	}
}
