/*
 * Runs one shared scenario for each renderer, ordering the server's map-type list so that the
 * expected renderer comes first. The scenario logs in, reads the map on screen and checks its
 * provider, the my-location fix, the camera centre and the five free-taxi markers. It then assigns
 * taxi 125 a call and pans, after which that marker must go. The Mapbox case also counts
 * LocalBroadcastManager receivers by reflection before and after leaving the map.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import map.mapbox.MapBoxMapFragment;
import map.mapbox.MapWrapperUISettings;

import phone.Phone;
import phone.StandInMap;
import standin.Fleet;
import standin.StandInServer;

public class MapTest extends AppTest {

    /**
     * Marker titles in the order markers() yields them; the list is empty when there are no
     * markers.
     */
    private static List<String> titles(StandInMap map) {
        List<String> out = new ArrayList<>();
        for (StandInMap.Item marker : map.markers()) {
            out.add(marker.title);
        }
        return out;
    }

    /** J9: my position and the free taxis near it, on the renderer the server offers first. */
    private void mapShowsMyPositionAndTheFreeTaxisAround(String mapTypes, String renderer) throws Exception {
        // Written before loginToMap, so the map created at login sees this order.
        StandInServer.data().getJSONObject("ServerInfo").put("passenger_android_mapTypes", mapTypes);
        loginToMap();
        StandInMap map = StandInMap.onScreen();
        assertEquals(renderer, map.provider);
        assertTrue(map.myLocationEnabled);
        assertEquals(37.983810, map.myLocation.getLatitude(), 1e-6);
        // The camera centre is checked only to 1e-4 degrees, looser than the 1e-6 used for the
        // location fix.
        assertEquals(37.983810, map.lat, 1e-4);
        assertEquals(23.727539, map.lng, 1e-4);

        // the five free taxis within reach of Athens, not the airport's or Thessaloniki's
        List<String> shown = titles(map);
        assertEquals(shown.toString(), 5, shown.size());
        for (String taxi : new String[]{"125", "210", "318", "402", "517"}) {
            assertTrue(shown.toString(), shown.contains(Phone.string("map_taxi_marker_title", taxi)));
        }
        Phone.waitForText(Phone.string("map_nearby_taxis", 5, 1), 2000);

        // a taxi that takes a call leaves the map when the user next moves it
        assertTrue(Fleet.assign(125, "C1"));
        assertTrue(map.pan(37.9850, 23.7300));
        // Polls for up to 5000 ms for the count to drop from 5 to 4.
        assertTrue(Phone.waitFor(() -> titles(map).size() == 4, 5000));
        assertFalse(titles(map).contains(Phone.string("map_taxi_marker_title", "125")));
    }

    /** The receivers the app has registered for a local broadcast. */
    private static int receivers(String action) throws Exception {
        // Reads LocalBroadcastManager's private mActions map, from action to registrations. An
        // action with no entry counts as 0.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        List<?> registered = ((Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()))).get(action);
        return registered == null ? 0 : registered.size();
    }

    @Test
    public void mapboxMapShowsMyPositionAndTheFreeTaxisAround() throws Exception {
        int ready = receivers(MapBoxMapFragment.MAPBOX_MAP_READY_ACTION);
        mapShowsMyPositionAndTheFreeTaxisAround("MAPBOX,GOOGLE_MAPS", "Mapbox");

        // leaving the map screen lets its map's receivers go
        int shown = receivers(MapWrapperUISettings.MY_LOCATION_BUTTON_ENABLED_ACTION);
        // The top activity is captured before back so that its destruction can be awaited.
        Activity map = Phone.top();
        Phone.back();
        assertTrue(Phone.waitFor(map::isDestroyed, 3000));
        // Exactly one registration must go: for example, 3 before leaving means 2 after.
        assertEquals(shown - 1, receivers(MapWrapperUISettings.MY_LOCATION_BUTTON_ENABLED_ACTION));
        assertEquals(ready, receivers(MapBoxMapFragment.MAPBOX_MAP_READY_ACTION));
    }

    @Test
    public void googleMapShowsMyPositionAndTheFreeTaxisAround() throws Exception {
        mapShowsMyPositionAndTheFreeTaxisAround("GOOGLE_MAPS,MAPBOX", "Google Maps");
    }
}
