package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Stand-in server pages: the taxi fleet — taxis with their drivers and positions, car types and
 * service areas (data file stubs/data/fleet.json, key "fleet") — and the nearby-taxis page.
 *
 * A taxi record (a JSONObject, flat, the names the app's replies use):
 *   TaxiNo (int), TaxiShift (" " = none), DriverID (int), FName, LName, phone, plate, car_id (a car
 *   type), CarMake, TaxiModel, TaxiImage, DriverImage (paths under the server, e.g.
 *   "fleet/driver/57.png"), isMan, smoker, asynodefta, pets, CreditCard, AcceptChecks (booleans),
 *   rate (driver rating), rate_taxi (car rating), lat, lng (degrees), bearing (degrees from north);
 *   and its state: call (the CallID it serves, "" when free).
 * Car types: car_id, name, image_url (absolute when served), areas_allow, areas_reject (area ids).
 * Areas: area_id, name, points [{lat, lng}].
 *
 * Pages:
 *   GET client.aspx?calltype=call&tp=near_json&token&posX=<lng µdeg>&posY=<lat µdeg>&vehType=taxi
 *       &get_vehtypes=true&lang&topCount=N
 *     → {"Result":"OK","taxis":[{taxi_no, lat, lng, bearing, car_id, distance (m), estTime (string,
 *       seconds)}], "vehTypes":[car types], "areas":[areas]} (the last two only with
 *       get_vehtypes=true): the free taxis within ServerInfo.call_max_distance metres of the
 *       position, nearest first, at most topCount. An unknown token → {"Result":"ERROR: not logged in"}.
 *   GET fleet/cartype/<id>.png, fleet/taxi/<no>.png, fleet/driver/<id>.png: small images.
 *
 * For the call pages (another step), all static and thread-safe:
 *   taxis(), taxi(taxiNo), byDriver(driverId)   the live records (change them only through here)
 *   nearestFree(lat, lng, count, carId)         free taxis in reach, nearest first (carId -1 = any)
 *   assign(taxiNo, callId) → false if not free; free(taxiNo); isFree(taxiNo); callOf(taxiNo)
 *   moveTo(taxiNo, lat, lng)                    new position, bearing toward it
 *   stepToward(taxiNo, lat, lng, metres) → metres still to go (moves at most that far)
 *   distance(lat1, lng1, lat2, lng2) metres; estTime(metres) seconds at ServerInfo.estimatedTaxiSpeed km/h
 *   carTypes(), areas()
 */
public class Fleet {

    private static final Object lock = new Object();
    private static final List<JSONObject> taxis = new ArrayList<>();
    private static JSONArray carTypes = new JSONArray();
    private static JSONArray areas = new JSONArray();

    static void register(JSONObject data) {
        JSONObject fleet = data.optJSONObject("fleet");
        if (fleet == null) {
            fleet = new JSONObject();
        }
        synchronized (lock) {
            taxis.clear();
            JSONArray seed = StandInServer.copy(fleet.optJSONArray("taxis"));
            for (int i = 0; i < seed.length(); i++) {
                JSONObject taxi = seed.optJSONObject(i);
                set(taxi, "call", "");
                taxis.add(taxi);
            }
            carTypes = StandInServer.copy(fleet.optJSONArray("carTypes"));
            areas = StandInServer.copy(fleet.optJSONArray("areas"));
        }
        StandInServer.route("client.aspx:call:near_json", Fleet::nearJson);
        StandInServer.route("prefix:/fleet/", Fleet::image);
    }

    // ---------------------------------------------------------------- for the other pages

    public static List<JSONObject> taxis() {
        synchronized (lock) {
            return new ArrayList<>(taxis);
        }
    }

    public static JSONObject taxi(int taxiNo) {
        return find("TaxiNo", taxiNo);
    }

    public static JSONObject byDriver(int driverId) {
        return find("DriverID", driverId);
    }

    private static JSONObject find(String key, int value) {
        synchronized (lock) {
            for (JSONObject t : taxis) {
                if (t.optInt(key) == value) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Free taxis within ServerInfo.call_max_distance of the point, nearest first. */
    public static List<JSONObject> nearestFree(double lat, double lng, int count, int carId) {
        double reach = serverInfo().optDouble("call_max_distance", 10000);
        List<JSONObject> out = new ArrayList<>();
        synchronized (lock) {
            for (JSONObject t : taxis) {
                if (t.optString("call").isEmpty() && (carId < 0 || t.optInt("car_id") == carId)
                        && distance(lat, lng, t.optDouble("lat"), t.optDouble("lng")) <= reach) {
                    out.add(t);
                }
            }
        }
        out.sort(Comparator.comparingDouble(t -> distance(lat, lng, t.optDouble("lat"), t.optDouble("lng"))));
        return out.size() > count ? new ArrayList<>(out.subList(0, Math.max(0, count))) : out;
    }

    /** The taxi takes the call; false when it is serving another one (or doesn't exist). */
    public static boolean assign(int taxiNo, String callId) {
        synchronized (lock) {
            JSONObject t = taxi(taxiNo);
            if (t == null || !t.optString("call").isEmpty()) {
                return false;
            }
            set(t, "call", callId);
            return true;
        }
    }

    public static void free(int taxiNo) {
        synchronized (lock) {
            JSONObject t = taxi(taxiNo);
            if (t != null) {
                set(t, "call", "");
            }
        }
    }

    public static boolean isFree(int taxiNo) {
        JSONObject t = taxi(taxiNo);
        return t != null && t.optString("call").isEmpty();
    }

    /** The call the taxi serves, "" when free. */
    public static String callOf(int taxiNo) {
        JSONObject t = taxi(taxiNo);
        return t == null ? "" : t.optString("call");
    }

    public static void moveTo(int taxiNo, double lat, double lng) {
        synchronized (lock) {
            JSONObject t = taxi(taxiNo);
            if (t == null) {
                return;
            }
            double fromLat = t.optDouble("lat");
            double fromLng = t.optDouble("lng");
            if (fromLat != lat || fromLng != lng) {
                double y = Math.sin(Math.toRadians(lng - fromLng)) * Math.cos(Math.toRadians(lat));
                double x = Math.cos(Math.toRadians(fromLat)) * Math.sin(Math.toRadians(lat))
                        - Math.sin(Math.toRadians(fromLat)) * Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lng - fromLng));
                set(t, "bearing", Math.round((Math.toDegrees(Math.atan2(y, x)) + 360) % 360));
            }
            set(t, "lat", lat);
            set(t, "lng", lng);
        }
    }

    /** Drives the taxi at most metres toward the point; answers the metres still to go. */
    public static double stepToward(int taxiNo, double lat, double lng, double metres) {
        synchronized (lock) {
            JSONObject t = taxi(taxiNo);
            if (t == null) {
                return 0;
            }
            double fromLat = t.optDouble("lat");
            double fromLng = t.optDouble("lng");
            double left = distance(fromLat, fromLng, lat, lng);
            if (left <= metres) {
                moveTo(taxiNo, lat, lng);
                return 0;
            }
            double f = metres / left;
            moveTo(taxiNo, fromLat + (lat - fromLat) * f, fromLng + (lng - fromLng) * f);
            return left - metres;
        }
    }

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Seconds to drive the metres at ServerInfo.estimatedTaxiSpeed (km/h). */
    public static int estTime(double metres) {
        double kmh = serverInfo().optDouble("estimatedTaxiSpeed", 30);
        return (int) Math.round(metres / (kmh / 3.6));
    }

    /** The car types, image_url made absolute. */
    public static JSONArray carTypes() {
        synchronized (lock) {
            JSONArray out = StandInServer.copy(carTypes);
            for (int i = 0; i < out.length(); i++) {
                JSONObject c = out.optJSONObject(i);
                String url = c.optString("image_url");
                if (!url.isEmpty() && !url.startsWith("http")) {
                    set(c, "image_url", StandInServer.base() + url);
                }
            }
            return out;
        }
    }

    public static JSONArray areas() {
        synchronized (lock) {
            return StandInServer.copy(areas);
        }
    }

    private static JSONObject serverInfo() {
        JSONObject info = StandInServer.data().optJSONObject("ServerInfo");
        return info == null ? new JSONObject() : info;
    }

    private static void set(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---------------------------------------------------------------- pages

    private static void nearJson(StandInServer.Request r) throws Exception {
        if (Accounts.byToken(r.param("token")) == null) {
            r.json(new JSONObject().put("Result", "ERROR: not logged in"));
            return;
        }
        double lat = Math.round(r.number("posY", 0)) / 1E6;
        double lng = Math.round(r.number("posX", 0)) / 1E6;
        int count = (int) r.number("topCount", 15);
        JSONArray list = new JSONArray();
        for (JSONObject t : nearestFree(lat, lng, count, -1)) {
            double d = distance(lat, lng, t.optDouble("lat"), t.optDouble("lng"));
            list.put(new JSONObject()
                    .put("taxi_no", String.valueOf(t.optInt("TaxiNo")))
                    .put("lat", t.optDouble("lat"))
                    .put("lng", t.optDouble("lng"))
                    .put("bearing", t.optDouble("bearing", 0))
                    .put("car_id", t.optInt("car_id", -1))
                    .put("distance", Math.round(d))
                    .put("estTime", String.valueOf(estTime(d))));
        }
        JSONObject reply = new JSONObject().put("Result", "OK").put("taxis", list);
        if ("true".equals(r.param("get_vehtypes"))) {
            reply.put("vehTypes", carTypes()).put("areas", areas());
        }
        r.json(reply);
    }

    /** A small picture: a car type's icon (a yellow taxi roof sign), a taxi's or a driver's photo. */
    private static void image(StandInServer.Request r) throws Exception {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1).replaceFirst("\\..*$", "");
        boolean carType = r.path.contains("/cartype/");
        int size = carType ? 40 : 96;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(carType ? new Color(0xFFC107) : new Color(Math.abs((r.path + name).hashCode()) % 0xFFFFFF).brighter());
        g.fillRoundRect(2, 2, size - 4, size - 4, size / 4, size / 4);
        g.setColor(Color.BLACK);
        g.drawRoundRect(2, 2, size - 5, size - 5, size / 4, size / 4);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        r.bytes("image/png", png.toByteArray());
    }
}
