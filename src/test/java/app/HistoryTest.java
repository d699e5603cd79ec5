/*
 * Exercises the call history screen and the screens it leads to: rating, removing, routes on both
 * kinds of map, contacting the driver, favouring and blocking drivers, and the drivers screen. The
 * helpers drive the list by touch. row scrolls a call's row into view and returns its current
 * child view, and drag sends a synthetic finger gesture across it. select turns a drag without
 * movement into a tap and then presses a row button found by its id name. swipeAndTap opens the
 * row's left menu and taps one of its slots. Results are read back from the server's Calls,
 * History and Messages stores and from the map's polylines through lines. Because the list redraws
 * after each action, rows are found again by call id rather than kept as views.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.kostas.iqtaxi.CallsActivity;
import com.example.kostas.iqtaxi.DriversActivity;
import com.example.kostas.iqtaxi.MapActivity;

import org.json.JSONObject;
import org.osmdroid.views.overlay.PathOverlay;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import com.mapbox.mapboxsdk.annotations.Annotation;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import definitions.UserProfileHandler;
import map.MapWrapper;
import objects.Call;
import objects.Favorite;
import phone.Phone;
import phone.StandInMap;
import standin.Calls;
import standin.History;
import standin.Messages;
import standin.StandInServer;

/** Step 6: the call history, rating, removing, routes, contacting and restricting drivers (J16-J24). */
public class HistoryTest extends AppTest {

    /** Side menu → calls, as Maria: the history list once its rows are shown. */
    static ListView openHistory() {
        // The side menu is opened only when it is closed, so the helper also works when called
        // with the drawer already open.
        DrawerLayout drawer = Phone.top().findViewById(gr.iqs.iqtaxi_azure.R.id.drawer_layout);
        if (!drawer.isDrawerOpen(Gravity.START)) {
            openSideMenu();
        }
        Phone.tapId("side_bar_calls");
        // Waits up to 10 s for the history screen and for its list to draw at least one child,
        // because the rows come from a server request.
        assertTrue(Phone.screen(), Phone.waitFor(() -> Phone.top() instanceof CallsActivity && Phone.view("calls_list") != null
                && ((ListView) Phone.view("calls_list")).getChildCount() > 0, 10000));
        return Phone.view("calls_list");
    }

    /** The list's row of this call, scrolled into view. */
    static View row(ListView list, String callId) {
        // Searches the adapter by call id, not the drawn children, so calls off screen are found
        // too. After setSelection the child index is the position minus the first visible one:
        // position 4 with first visible 2 is child 2. An AssertionError is thrown when the id
        // isn't listed.
        for (int i = 0; i < list.getCount(); i++) {
            if (((Call) list.getItemAtPosition(i)).getCallID().equals(callId)) {
                list.setSelection(i);
                Phone.run(100);
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no row for call " + callId);
    }

    /** The finger: down on the list at (x0, the row's middle), along to x1, up. */
    static void drag(ListView list, View row, float x0, float x1) {
        // y is the middle of the part of the row inside the list. A row from -20 to 80 in a
        // 600-high list gives (0 + 80) / 2 = 40, so a partly scrolled row is still hit.
        float y = (Math.max(row.getTop(), 0) + Math.min(row.getBottom(), list.getHeight())) / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        // Four moves at quarter steps, 20 ms apart, follow the down event, and the up event comes
        // 100 ms after it. The 600 ms run lets swipe and click animations finish.
        for (int i = 1; i <= 4; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y, 0));
        Phone.run(600);
    }

    /** Taps a row (selects it, showing its buttons); then taps its button with this id. */
    static void select(ListView list, String callId, String button) {
        View row = row(list, callId);
        // A drag that starts and ends at 60% of the width has no movement, so the list takes it as
        // a tap on the row.
        drag(list, row, list.getWidth() * 0.6f, list.getWidth() * 0.6f);
        if (button != null) {
            // The row is found again because selecting can redraw the list. The button is looked
            // up by its id name in the app's package, and it must be shown before it is tapped.
            row = row(list, callId);
            View v = row.findViewById(row.getResources().getIdentifier(button, "id", row.getContext().getPackageName()));
            assertTrue(button + " shown", v.isShown());
            Phone.tap(v);
        }
    }

    /** Swipes a row open (the menu comes in at its left) and taps its menu item: 0 remove, 1 route. */
    static void swipeAndTap(ListView list, String callId, int item) {
        View row = row(list, callId);
        // A drag from the left edge to the right edge opens the menu. Each slot is a quarter of
        // the list's width, so in a 400-wide list item 1 is tapped at 100 + 50 = 150.
        drag(list, row, 10, list.getWidth() - 10);
        int itemWidth = list.getWidth() / 4;
        drag(list, row, itemWidth * item + itemWidth / 2f, itemWidth * item + itemWidth / 2f);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** J17 */
    @Test
    public void sideMenuCallsListsMyCallsAndWithNoneSaysSo() {
        loginToMap();
        ListView list = openHistory();
        // The user has five past calls. Rows show the date, the taxis and the car and driver
        // stars; a cancelled call says so, and a taxi number may carry a letter.
        assertEquals(5, list.getCount());
        View rated = row(list, "1001");
        assertEquals("05/03/2024 14:07", text(rated, gr.iqs.iqtaxi_azure.R.id.call_date));
        assertTrue(text(rated, gr.iqs.iqtaxi_azure.R.id.call_taxis).endsWith("Taxi 125"));
        assertTrue(text(rated, gr.iqs.iqtaxi_azure.R.id.call_rating).endsWith("Car 4\u2606 Driver 5\u2606"));
        assertTrue(text(row(list, "1002"), gr.iqs.iqtaxi_azure.R.id.call_taxis).endsWith("Cancelled"));
        assertTrue(text(row(list, "1003"), gr.iqs.iqtaxi_azure.R.id.call_taxis).endsWith("Taxi 210A"));

        // After going back, the server's calls are emptied and the screen is opened again, which
        // must show the no-calls message.
        Phone.back();
        Calls.calls.clear();
        Phone.tapId("side_bar_calls");
        Phone.waitForText(Phone.string("no_previous_calls"), 10000);
    }

    /** J16 */
    @Test
    public void aFinishedCallIsRatedAndTheHistoryShowsItRated() throws Exception {
        loginToMap();
        ListView list = openHistory();
        // Call 1005 has two taxis, so rating first asks which driver. The driver's 4 stars and the
        // car's 3 are stored under key 61 of the call's ratings.
        select(list, "1005", "call_row_rate_call");
        Phone.waitForText(Phone.string("select_driver_to_rate"), 5000);
        Phone.tap("210A Eleni Kosta");
        Phone.tapId("driver_star_4");
        Phone.tapId("car_star_3");
        Phone.tapId("rate_rate");
        Phone.waitForText(Phone.string("thank_you"), 5000);
        Phone.tap(Phone.string("ok"));

        JSONObject given = Calls.byId("1005").getJSONObject("ratings").getJSONObject("61");
        assertEquals(4, given.getInt("driver"));
        assertEquals(3, given.getInt("car"));
        // The reloaded row shows the new rating, and its rate button is disabled.
        assertTrue(Phone.waitFor(() -> text(row((ListView) Phone.view("calls_list"), "1005"), gr.iqs.iqtaxi_azure.R.id.call_rating)
                .endsWith("Car 3\u2606 Driver 4\u2606"), 5000));
        assertFalse(row((ListView) Phone.view("calls_list"), "1005").findViewById(gr.iqs.iqtaxi_azure.R.id.call_row_rate_call).isEnabled());
    }

    /** J19 */
    @Test
    public void aSwipeRemovesACallOrShowsAFinishedCallsRouteFromItsTracks() {
        loginToMap();
        ListView list = openHistory();
        // Slot 0 removes the call: after yes the list drops to four rows and the server marks call
        // 1004 removed.
        swipeAndTap(list, "1004", 0);
        Phone.waitForText(Phone.string("trip_remove"), 3000);
        Phone.tap(Phone.string("yes"));
        assertTrue(Phone.waitFor(() -> ((ListView) Phone.view("calls_list")).getCount() == 4, 5000));
        assertTrue(Calls.byId("1004").optBoolean("removed"));

        // Slot 1 draws call 1001's route from its recorded tracks as two polylines, the taxi's
        // drive to the pickup and the trip. There are four markers both on the map and on screen.
        swipeAndTap((ListView) Phone.view("calls_list"), "1001", 1);
        Phone.waitForText(Phone.string("trip_info"), 3000);
        // getMapAsync hands the map over later, so the list is filled by the callback and polled.
        List<MapboxMap> map = new ArrayList<>();
        ((MapView) Phone.view("mapView")).getMapAsync(map::add);
        assertTrue(Phone.waitFor(() -> !map.isEmpty() && lines(map.get(0)).size() == 2, 5000));
        List<List<LatLng>> lines = lines(map.get(0));
        assertEquals(37.98380, lines.get(0).get(0).getLatitude(), 1e-5);     // the taxi's start
        assertEquals(37.97620, lines.get(1).get(0).getLatitude(), 1e-5);     // the pickup
        assertEquals(23.94450, lines.get(1).get(5).getLongitude(), 1e-5);    // the airport
        assertEquals(4, map.get(0).getMarkers().size());
        assertEquals(4, StandInMap.onScreen().markers().size());
        // the camera comes to show the whole trip, from Ermou to the airport
        assertTrue(Phone.waitFor(() -> StandInMap.onScreen().camera()[1] > 23.80 && StandInMap.onScreen().camera()[2] < 12, 3000));
    }

    /**
     * Native graphics mode makes the osmdroid path paint real pixels, which the red-pixel check
     * below reads.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCallWithoutRecordedTracksShowsTheDirectionsRoute() {
        loginToMap();
        // Call 1004 has no recorded tracks, so its route comes from the directions service. It is
        // requested from the pickup's coordinates and drawn as a single line.
        swipeAndTap(openHistory(), "1004", 1);
        Phone.waitForText(Phone.string("trip_info"), 3000);
        List<MapboxMap> map = new ArrayList<>();
        ((MapView) Phone.view("mapView")).getMapAsync(map::add);
        assertTrue(Phone.waitFor(() -> !map.isEmpty() && lines(map.get(0)).size() == 1, 5000));
        assertEquals(37.97930, lines(map.get(0)).get(0).get(0).getLatitude(), 1e-5);    // from Akadimias
        assertTrue(StandInServer.log.toString().contains("/directions/v5/mapbox/driving/23.7359,37.9793;"));

        // with Google Maps chosen, the same route is drawn on the osmdroid map, centred on the pickup
        Phone.back();
        // Changing the saved map type makes the trip screen use the osmdroid map. The route is one
        // PathOverlay of 11 points, and the map is centred on the pickup.
        UserProfileHandler.save_user_map_type(Phone.top(), MapWrapper.MapType.GOOGLE_MAPS);
        swipeAndTap((ListView) Phone.view("calls_list"), "1004", 1);
        Phone.waitForText(Phone.string("trip_info"), 3000);
        org.osmdroid.views.MapView osm = Phone.view("mapOSM");
        assertTrue(Phone.waitFor(() -> !osm.getOverlays().isEmpty()
                && ((PathOverlay) osm.getOverlays().get(0)).getNumberOfPoints() == 11, 5000));
        assertEquals(37.97930, osm.getMapCenter().getLatitude(), 1e-4);
        Bitmap drawn = Bitmap.createBitmap(osm.getWidth(), osm.getHeight(), Bitmap.Config.ARGB_8888);
        osm.getOverlays().get(0).draw(new Canvas(drawn), osm, false);
        // Counts strongly red, low-green pixels in the 7×7 square at the map's centre. At least
        // one means the path passes through the centre, where the pickup is.
        int red = 0;
        for (int x = osm.getWidth() / 2 - 3; x <= osm.getWidth() / 2 + 3; x++) {
            for (int y = osm.getHeight() / 2 - 3; y <= osm.getHeight() / 2 + 3; y++) {
                red += Color.red(drawn.getPixel(x, y)) > 200 && Color.green(drawn.getPixel(x, y)) < 60 ? 1 : 0;
            }
        }
        assertTrue("the path leaves from the pickup, in the middle of the map", red > 0);
    }

    /** J17 and J19 after a call of step 4: the call placed on the map is listed, and once finished its route shows. */
    @Test
    public void aCallMadeOnTheMapIsListedAndOnceFinishedShowsTheTrackItTook() throws Exception {
        loginToMap();
        // Places a call from the map as the call form tests do, waits for the pickup and takes the
        // call id the server recorded.
        Phone.waitForText("Aiolou 100 105 64 Athens,Greece", 5000);
        Phone.tapId("map_call_taxi_button");
        AutoCompleteTextView destination = Phone.view("callTaxiDestination").findViewById(gr.iqs.iqtaxi_azure.R.id.locationSearchSearchEditText);
        destination.requestFocus();
        destination.setText("Syntagma");
        destination.onEditorAction(EditorInfo.IME_ACTION_GO);
        Phone.tap(Phone.waitForText("Plateia Syntagmatos 1 105 63 Athens,Greece", 4000));
        Phone.tapId("callTaxiConfirmButton");
        Phone.waitForText(Phone.string("call_picked_up"), 10000);
        String callId = Calls.calls.get(Calls.calls.size() - 1).getString("CallID");
        Phone.tapId("map_call_close");

        ListView list = openHistory();
        // The new call is listed as the sixth row, with taxi 125.
        assertEquals(6, list.getCount());
        assertTrue(text(row(list, callId), gr.iqs.iqtaxi_azure.R.id.call_taxis).endsWith("Taxi 125"));
        // the taxi drives on to Syntagma (the server moves its calls on whenever asked)
        assertTrue(Phone.waitFor(() -> {
            // Each poll calls Calls.advance so the server moves the call on. The wait ends once
            // the call's record holds status 254, and only then is its route opened.
            Calls.advance();
            return Calls.byId(callId).toString().contains("\"status\":254");
        }, 15000));
        swipeAndTap(list, callId, 1);
        List<MapboxMap> map = new ArrayList<>();
        ((MapView) Phone.view("mapView")).getMapAsync(map::add);
        assertTrue(Phone.waitFor(() -> !map.isEmpty() && lines(map.get(0)).size() == 2, 5000));
        // The first line starts where taxi 125 was. The second runs from the pickup to the
        // destination.
        List<LatLng> toPickup = lines(map.get(0)).get(0), trip = lines(map.get(0)).get(1);
        assertEquals(37.98620, toPickup.get(0).getLatitude(), 1e-5);                      // where taxi 125 was
        assertEquals(37.98370, trip.get(0).getLatitude(), 1e-5);                          // Aiolou 100
        assertEquals(37.97550, trip.get(trip.size() - 1).getLatitude(), 1e-5);            // Syntagma
    }

    static List<List<LatLng>> lines(MapboxMap map) {
        // Keeps only the polylines, in the order the map returns its annotations. The route checks
        // rely on that order putting the drive to the pickup first.
        List<List<LatLng>> out = new ArrayList<>();
        for (Annotation a : map.getAnnotations()) {
            if (a instanceof Polyline) {
                out.add(((Polyline) a).getPoints());
            }
        }
        return out;
    }

    /** J20 */
    @Test
    public void contactingAPastCallsDriverHandsOverToTheMessageOnTheMap() {
        loginToMap();
        ListView list = openHistory();
        // Contact asks which of the call's drivers to reach, then returns to the map with a
        // message box for that taxi. The message sent must carry the call id.
        select(list, "1005", "call_row_contact_driver");
        Phone.waitForText(Phone.string("select_driver_to_contact"), 5000);
        Phone.tap("210A Eleni Kosta");
        assertTrue(Phone.waitFor(() -> Phone.top() instanceof MapActivity, 3000));
        MessagesTest.field(Phone.waitForText(Phone.string("map_message_to_taxi", "210A"), 3000).getRootView()).setText("I left my umbrella");
        Phone.tap(Phone.string("map_send"));
        assertTrue(Phone.waitFor(() -> !Messages.toDrivers.isEmpty(), 3000));
        assertEquals("1005", Messages.toDrivers.get(0).optString("callid"));
    }

    /** J21, up to the hand-over: the pickup goes out as a new favourite place. */
    @Test
    public void aPastPickupIsHandedOverAsANewFavouritePlace() {
        loginToMap();
        List<Favorite> sent = new ArrayList<>();
        // A local receiver records each favourite broadcast with the create-favourite action. It
        // is registered before the history opens, so the broadcast is caught.
        LocalBroadcastManager.getInstance(Phone.top()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getParcelableExtra("favoriteKey"));
            }
        }, new IntentFilter("gr.iqtaxi.client.CREATE_FAVORITE_ACTION"));
        ListView list = openHistory();
        select(list, "1003", "call_row_favorite_call");
        assertTrue(Phone.waitFor(() -> Phone.top() instanceof MapActivity, 3000));
        assertEquals(1, sent.size());
        // The favourite carries call 1003's pickup coordinates.
        assertEquals(37.977300, sent.get(0).getLatitude(), 1e-5);
        assertEquals(23.731900, sent.get(0).getLongitude(), 1e-5);
    }

    /** J22 */
    @Test
    public void blockingADriverNeedsACommentThenBlocksHim() throws Exception {
        loginToMap();
        ListView list = openHistory();
        // Blocking call 1001's driver prefills the alias with the taxi number and an underscore.
        // Saving with an empty comment is refused with an error.
        select(list, "1001", "blocked");
        Phone.waitForText(Phone.string("block_alert"), 3000);
        assertTrue(Phone.waitFor(() -> "125_".equals(((EditText) Phone.view("com")).getText().toString()), 3000));
        Phone.tap(Phone.string("save"));
        assertEquals("Fill this field", String.valueOf(((EditText) Phone.view("com3")).getError()));

        Phone.type("com", "125_Speedy");
        Phone.type("com3", "Drove too fast & ran a red light #2");
        Phone.tap(Phone.string("save"));
        Phone.waitForText(Phone.string("saved_fav_block_confirm"), 5000);
        Activity before = Phone.top();
        Phone.tap(Phone.string("ok"));
        // Driver 57's restriction on the server holds type 10, the alias and the comment, with its
        // & and # characters unchanged.
        JSONObject blocked = restriction(57);
        assertEquals(10, blocked.getInt("restrict_type"));
        assertEquals("125_Speedy", blocked.getString("alias"));
        assertEquals("Drove too fast & ran a red light #2", blocked.getString("cmnt"));

        // the screen comes again, and the driver's row shows him blocked
        assertTrue(Phone.waitFor(() -> Phone.top() instanceof CallsActivity && Phone.top() != before && Phone.view("calls_list") != null
                && ((ListView) Phone.view("calls_list")).getChildCount() > 0, 5000));
        // After ok the calls screen comes back as a new activity with a loaded list, and call
        // 1001's block button is now disabled.
        select((ListView) Phone.view("calls_list"), "1001", null);
        assertFalse(row((ListView) Phone.view("calls_list"), "1001").findViewById(gr.iqs.iqtaxi_azure.R.id.blocked).isEnabled());

        // another driver's row, drawn in the blocked row's view as the list recycles it, offers block again
        ListView again = Phone.view("calls_list");
        // getView is given the blocked row as convertView for call 1003's position. The reused
        // block button must come back enabled at full opacity.
        View blockedRow = row(again, "1001");
        select(again, "1003", null);
        int at = again.getPositionForView(row(again, "1003"));
        View recycled = again.getAdapter().getView(at, blockedRow, again).findViewById(gr.iqs.iqtaxi_azure.R.id.blocked);
        assertTrue(recycled.isEnabled());
        assertEquals(1f, recycled.getAlpha(), 0f);

        // with 210A a favourite, call 1005 (taxis 210A and 125) has one favourite and one blocked
        // taxi; the rows after it still show theirs
        select((ListView) Phone.view("calls_list"), "1003", "favorite");
        Phone.waitForText(Phone.string("favorite_alert"), 3000);
        Phone.type("com", "210A_Eleni");
        Phone.tap(Phone.string("save"));
        Phone.waitForText(Phone.string("saved_fav_block_confirm"), 5000);
        Activity second = Phone.top();
        Phone.tap(Phone.string("ok"));
        assertTrue(Phone.waitFor(() -> Phone.top() instanceof CallsActivity && Phone.top() != second && Phone.view("calls_list") != null
                && ((ListView) Phone.view("calls_list")).getChildCount() > 0, 5000));
        select((ListView) Phone.view("calls_list"), "1001", null);
        assertFalse(row((ListView) Phone.view("calls_list"), "1001").findViewById(gr.iqs.iqtaxi_azure.R.id.blocked).isEnabled());
        select((ListView) Phone.view("calls_list"), "1004", null);
        assertTrue(row((ListView) Phone.view("calls_list"), "1004").findViewById(gr.iqs.iqtaxi_azure.R.id.favorite).isEnabled());
    }

    /** J17 and J22 with a profile that doesn't carry the favourite drivers' flag: no block or favourite. */
    @Test
    public void withoutTheFavouriteDriversFlagARowOffersNoBlockOrFavourite() throws Exception {
        loginToMap();
        // Removing allow_calls_for_favor_drivers from the saved profile's info hides the block and
        // favourite buttons, while rating still opens its dialog.
        JSONObject profile = UserProfileHandler.user_profile(Phone.top());
        profile.getJSONObject("info").remove("allow_calls_for_favor_drivers");
        UserProfileHandler.save_user_profile(Phone.top(), profile);
        ListView list = openHistory();
        select(list, "1003", null);
        assertFalse(row(list, "1003").findViewById(gr.iqs.iqtaxi_azure.R.id.blocked).isShown());
        assertFalse(row(list, "1003").findViewById(gr.iqs.iqtaxi_azure.R.id.favorite).isShown());
        // and its rating dialog opens
        select(list, "1005", "call_row_rate_call");
        Phone.waitForText(Phone.string("select_driver_to_rate"), 5000);
        Phone.tap("210A Eleni Kosta");
        assertTrue(Phone.waitFor(() -> Phone.view("rate_rate") != null, 3000));
    }

    /** J17: reloaded, a history that holds appointments only shows no rows. */
    @Test
    public void reloadedWithOnlyAppointmentsTheListShowsNoRows() throws Exception {
        loginToMap();
        ListView list = openHistory();
        // Every server call of the user is marked as an appointment before the reload button is
        // clicked, and the reloaded list must draw no rows.
        for (JSONObject call : Calls.of("6900000001")) {
            call.put("IsRantevou", true);
        }
        Phone.top().findViewById(gr.iqs.iqtaxi_azure.R.id.visible_or_not_calls).performClick();
        assertTrue(Phone.waitFor(() -> list.getChildCount() == 0, 5000));
    }

    /** J17: the history left before the server answers it. */
    @Test
    public void theHistoryLeftBeforeItsAnswerLeavesTheMap() {
        loginToMap();
        openSideMenu();
        // The calls request gets an empty list as its reply, held back until after the user has
        // gone back; the map must stay on top once it arrives.
        Held calls = hold("client.aspx:call:lc", "client.aspx", 200, "{\"status\":\"OK\",\"Calls\":[]}");
        Phone.tapId("side_bar_calls");
        calls.waitAsked();
        Phone.back();
        calls.release();
        assertTrue(Phone.top() instanceof MapActivity);
    }

    /** J19: the route closed before its answers come; each of its requests in turn answers late. */
    @Test
    public void theRouteClosedBeforeItsAnswersLeavesTheHistory() {
        loginToMap();
        openHistory();
        // Each round delays a different request: one of the two track files, or, with the tracks
        // answering 404, the directions request. Back is pressed once the delayed request has been
        // asked, and its late reply must leave the calls screen on top.
        for (String late : new String[]{"_p.txt", "_d.txt", "/directions/"}) {
            boolean noTracks = late.equals("/directions/");
            Held tracks = hold("prefix:/Tracks/", late, noTracks ? 404 : 200, noTracks ? "" : "_p~iF~ps|U_ulLnnqC");
            Held route = hold("prefix:/directions/v5/mapbox/driving/", late, 503, "unavailable");
            swipeAndTap((ListView) Phone.view("calls_list"), "1001", 1);
            Held held = noTracks ? route : tracks;
            held.waitAsked();
            Phone.back();
            assertTrue(Phone.waitFor(() -> Phone.find(Phone.string("trip_info")) == null, 3000));
            held.release();
            assertTrue(Phone.top() instanceof CallsActivity);
        }
    }

    /** J23 */
    @Test
    public void markingADriverAsFavourite() throws Exception {
        loginToMap();
        ListView list = openHistory();
        // The favourite's alias keeps its &, and driver 70's restriction gets type 11.
        select(list, "1004", "favorite");
        Phone.waitForText(Phone.string("favorite_alert"), 3000);
        Phone.type("com", "402_Anna & Co");
        Phone.tap(Phone.string("save"));
        Phone.waitForText(Phone.string("saved_fav_block_confirm"), 5000);
        Phone.tap(Phone.string("ok"));
        JSONObject favourite = restriction(70);
        assertEquals(11, favourite.getInt("restrict_type"));
        assertEquals("402_Anna & Co", favourite.getString("alias"));
    }

    static JSONObject restriction(int driverId) {
        return History.restriction("6900000001", driverId);
    }

    /** J24 */
    @Test
    public void theDriversScreenListsBothTabsRenamesAndRemoves() throws Exception {
        loginToMap();
        openSideMenu();
        Phone.tapId("drivers");
        assertTrue(Phone.waitFor(() -> Phone.top() instanceof DriversActivity, 3000));
        // The alias field keeps the taxi's prefix: clearing it or typing text without the prefix
        // leaves only the prefix. A full alias starting with the prefix is accepted and saved on
        // the server for driver 73.
        Phone.waitForText("517B_Kostas", 5000);
        Phone.tapId("edit");
        Phone.type("com", "");
        assertEquals("517B_", ((android.widget.TextView) Phone.view("com")).getText().toString());
        Phone.type("com", "Kostas N");
        assertEquals("517B_", ((android.widget.TextView) Phone.view("com")).getText().toString());
        Phone.type("com", "517B_Kostas & Nikos");
        Phone.tap(Phone.string("save"));
        Phone.waitForText("517B_Kostas & Nikos", 5000);
        assertEquals("517B_Kostas & Nikos", restriction(73).getString("alias"));

        // switching tabs leaves no network threads behind
        long threads = volleyThreads();
        // Three rounds of tab switches may add fewer than 4 Volley threads.
        for (int i = 0; i < 3; i++) {
            Phone.tap(Phone.string("blocked"));
            Phone.waitForText("318_Late", 5000);
            Phone.tap(Phone.string("favorites_drivers"));
            Phone.waitForText("517B_Kostas & Nikos", 5000);
        }
        assertTrue(volleyThreads() - threads < 4);

        Phone.tap(Phone.string("blocked"));
        Phone.waitForText("318_Late", 5000);
        // Removing the blocked driver asks for confirmation. After ok the driver and the message
        // are gone, while the drivers screen stays on top.
        Phone.tapId("unselect");
        Phone.waitForText(Phone.string("update_drivers_msg"), 3000);
        Phone.tap(Phone.string("ok"));
        assertTrue(Phone.screen(), Phone.waitFor(() -> Phone.top() instanceof DriversActivity && Phone.find("318_Late") == null
                && Phone.find(Phone.string("update_drivers_msg")) == null, 5000));
    }
}
