package objects;

import org.json.JSONObject;

/**
 * One taxi assigned to the active call (a row of Adapters.ComingTaxisAdapter, kept in
 * MapContainerFragment.call_results_array). Built from one entry of the call-status reply, JSON
 * keys (the same names as the getters):
 * <pre>
 * {
 *   "taxi_no": "12",            // string (a number is accepted too)
 *   "plate_no": "ABC-1234",     // string, "Unknown…" when not known (the adapter blanks it)
 *   "taxi_type": "Sedan",       // string, "Unknown…" when not known
 *   "distance": "1.2 km",       // string, shown as is
 *   "driver_id": "501",         // string
 *   "driver_phone": "",         // string, "" when the driver shares no phone
 *   "taxi_status": 1,           // int; 3 = picked up, 254 = finished (no cancel any more)
 *   "taxi_call_id": "9001"      // string, the call id of this taxi's assignment
 * }
 * </pre>
 * Every String getter returns "" (never null) for a missing or null key; taxi_status defaults to 0.
 */
public class CallResult {
    private String taxi_no;
    private String plate_no;
    private String taxi_type;
    private String distance;
    private String driver_id;
    private String driver_phone;
    private Integer taxi_status;
    private String taxi_call_id;

    public CallResult(JSONObject json) {
        taxi_no = text(json, "taxi_no");
        plate_no = text(json, "plate_no");
        taxi_type = text(json, "taxi_type");
        distance = text(json, "distance");
        driver_id = text(json, "driver_id");
        driver_phone = text(json, "driver_phone");
        taxi_status = json.optInt("taxi_status", 0);
        taxi_call_id = text(json, "taxi_call_id");
    }

    private static String text(JSONObject json, String key) {
        return json.isNull(key) ? "" : json.optString(key, "");
    }

    public String getTaxi_no() {
        return taxi_no;
    }

    public String getPlate_no() {
        return plate_no;
    }

    public String getTaxi_type() {
        return taxi_type;
    }

    public String getDistance() {
        return distance;
    }

    public String getDriver_id() {
        return driver_id;
    }

    public String getDriver_phone() {
        return driver_phone;
    }

    public Integer getTaxi_status() {
        return taxi_status;
    }

    public String getTaxi_call_id() {
        return taxi_call_id;
    }
}
