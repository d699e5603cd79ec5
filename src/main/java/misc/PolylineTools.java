package misc;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Decoder for the encoded polyline format (precision 1e5) in which the server stores the
 * pickup and destination tracks of a trip.
 */
public class PolylineTools {

    /**
     * Decodes an encoded polyline into its points. Each coordinate is a zig-zag encoded delta
     * from the previous one, written as 5-bit chunks offset by 63; the latitude comes first.
     */
    public static List<LatLng> Decode(String encoded) {
        List<LatLng> points = new ArrayList<LatLng>();
        // a track file may end with a line break, which is not part of the encoding
        encoded = encoded.trim();
        int index = 0;
        int len = encoded.length();
        int lat = 0;
        int lng = 0;

        while (index < len) {
            int[] result = new int[1];
            index = next_value(encoded, index, result);
            lat += result[0];
            if (index >= len) {
                break;
            }
            index = next_value(encoded, index, result);
            lng += result[0];

            points.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return points;
    }

    /** Reads one value starting at index into out[0] and returns the index after it. */
    private static int next_value(String encoded, int index, int[] out) {
        int shift = 0;
        int result = 0;
        int b;
        do {
            b = encoded.charAt(index++) - 63;
            result |= (b & 0x1f) << shift;
            shift += 5;
        } while (b >= 0x20 && index < encoded.length());
        out[0] = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
        return index;
    }
}
