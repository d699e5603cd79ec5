package objects;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One vehicle type the passenger can ask for (the "vt" of a call). Built from one entry of the
 * car types the server sends (near_json with get_vehtypes=true, or the ServerInfo
 * vehicleTypesArray), JSON keys:
 * <pre>
 * {
 *   "car_id": 2,                  // int, the vehicle type id sent as "vt"
 *   "name": "Station wagon",      // string, display name (already in the requested language)
 *   "image_url": "http://…/2.png",// string, icon for the slider thumb / map markers, may be ""
 *   "areas_allow": [1, 3],        // int array, AreaType ids where this type is offered
 *   "areas_reject": [4]           // int array, AreaType ids where it is not (reject wins)
 * }
 * </pre>
 * Missing keys give id -1, empty strings and empty lists. toString() is the display name, because
 * views.Slider labels its items with toString().
 */
public class CarType {
    private Integer car_id;
    private String name;
    private String image_url;
    private ArrayList<Integer> areas_allow;
    private ArrayList<Integer> areas_reject;

    public CarType(JSONObject json) {
        car_id = json.optInt("car_id", -1);
        name = json.optString("name", "");
        image_url = json.optString("image_url", "");
        areas_allow = ids(json.optJSONArray("areas_allow"));
        areas_reject = ids(json.optJSONArray("areas_reject"));
    }

    private static ArrayList<Integer> ids(JSONArray array) {
        ArrayList<Integer> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++)
                list.add(array.optInt(i));
        }
        return list;
    }

    public Integer getCar_id() {
        return car_id;
    }

    public String getName() {
        return name;
    }

    public String getImage_url() {
        return image_url;
    }

    public ArrayList<Integer> getAreas_allow() {
        return areas_allow;
    }

    public ArrayList<Integer> getAreas_reject() {
        return areas_reject;
    }

    @Override
    public String toString() {
        return name;
    }
}
