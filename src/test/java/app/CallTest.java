/*
 * Drives the taxi-call flow end to end through the Phone helper. Each test logs in, opens the call
 * form from the map, fills its address, passenger or car-type fields and confirms. It then checks
 * both the screen and what the server recorded in Calls.calls and Fleet. The private helpers build
 * on one another: field finds an address field's text box, go and option feed it, and pick taps
 * the matching row in whatever list or dropdown shows it. lastCall and taxiOfLastCall read back
 * the newest recorded call. Tests that turn on driver choice write the shared preference before
 * the form is opened.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.kostas.iqtaxi.DriverChooseActivity;
import com.example.kostas.iqtaxi.MapActivity;
import com.example.kostas.iqtaxi.MapContainerFragment;

import definitions.CallDataHandler;

import gr.iqs.iqtaxi_azure.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import phone.Phone;
import standin.Calls;
import standin.Fleet;
import standin.StandInServer;

/** Step 4: calling a taxi now from the map (J10, J11, J12, J18, J28). */
public class CallTest extends AppTest {

    /** Logs in and opens the call form for the address the map points at. */
    static void openCallForm() {
        // The form is opened only once the map shows its centre's resolved address, and the title
        // wait confirms the form is on screen before a test touches its fields.
        loginToMap();
        Phone.waitForText("Aiolou 100 105 64 Athens,Greece", 5000);
        Phone.tapId("map_call_taxi_button");
        Phone.waitForText(Phone.string("call_taxi_title"), 2000);
    }

    /** The text field of an address field of the call form. */
    private static AutoCompleteTextView field(String idName) {
        // Each address field is a compound view, and its editable box is found by the inner id
        // they share. The same lookup therefore serves both pickup and destination.
        return Phone.view(idName).findViewById(R.id.locationSearchSearchEditText);
    }

    /** Types the text and presses the keyboard's Go. */
    private static void go(AutoCompleteTextView field, String text) {
        // Focus comes first so the field reacts to the text as typing. The Go action then asks for
        // a lookup at once, and the 50 ms run lets that request go out.
        field.requestFocus();
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        Phone.run(50);
    }

    /** Chooses an option of an address field's menu (⋮). */
    private static void option(String fieldId, String option) {
        // The ⋮ button is found inside the field's own compound view. The option is then chosen by
        // its string resource name, such as foursquare or favorites, through pick.
        Phone.tap(Phone.view(fieldId).findViewById(R.id.locationSearchViewMoreOptionsButton));
        pick(Phone.string(option));
    }

    /** Taps the row of a dropdown or list that shows the text. */
    private static void pick(String text) {
        // Climbs from the matched text to the view whose parent is a list, because
        // performItemClick needs that row view and its position. The text must therefore sit
        // inside an AbsListView row. The 100 ms run lets the click's handlers finish.
        View row = Phone.waitForText(text, 4000);
        while (!(row.getParent() instanceof AbsListView)) {
            row = (View) row.getParent();
        }
        AbsListView list = (AbsListView) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        Phone.run(100);
    }

    private static JSONObject lastCall() {
        // Newest call the server has recorded; it throws if no call has been recorded yet.
        return Calls.calls.get(Calls.calls.size() - 1);
    }

    private static JSONObject taxiOfLastCall() throws Exception {
        // First taxi in the newest call's taxis array.
        return lastCall().getJSONArray("taxis").getJSONObject(0);
    }

    /** J28: a typed address is looked up after a pause; the menu finds places nearby (Foursquare). */
    @Test
    public void addressFieldsFindTypedAddressesAndPlacesNearby() {
        openCallForm();
        AutoCompleteTextView pickup = field("callTaxiPickAddress");
        pickup.requestFocus();
        // The text is set without pressing Go, so the geocoded row that pick waits up to 4 s for
        // comes from the lookup after the typing pause.
        pickup.setText("Panepistimiou 32");
        pick("Panepistimiou 32 106 79 Athens,Greece");
        assertEquals("Panepistimiou 32 106 79 Athens,Greece", pickup.getText().toString());

        // The venue search replaces the field's text with the chosen venue's street address. The
        // server log must show the venue search request.
        option("callTaxiPickAddress", "foursquare");
        pick("Varvakios Central Market");
        assertEquals("Sofokleous 27 105 52 Athens,Greece", pickup.getText().toString());
        assertTrue(StandInServer.log.toString().contains("GET api.foursquare.com/v2/venues/search"));
    }

    /** J28's failures: an address the geocoder doesn't know, favourites when none is saved. */
    @Test
    public void unknownAddressIsRejectedAndNoFavouritesAreTold() {
        openCallForm();
        AutoCompleteTextView pickup = field("callTaxiPickAddress");
        pickup.requestFocus();
        pickup.setText("Nowhere street 999");
        // The rejection is read from the field's error. String.valueOf turns a null error into
        // "null", so the polled condition never throws while it waits.
        assertTrue(Phone.waitFor(() -> Phone.string("invalid_address").equals(String.valueOf(pickup.getError())), 4000));

        // The favourites option is opened on the destination field for a user with nothing saved,
        // which must bring up the no-favourites message.
        option("callTaxiDestination", "favorites");
        Phone.waitForText(Phone.string("no_favorites_found"), 3000);
    }

    /** J10 and J12: a call for 2 to a destination; its taxi comes and picks the user up. */
    @Test
    public void callForTwoToADestinationBringsTheNearestTaxi() throws Exception {
        openCallForm();
        go(field("callTaxiDestination"), "Syntagma");
        pick("Plateia Syntagmatos 1 105 63 Athens,Greece");
        // Waiting 2.5 s outlasts the typing pause, so if the picked address were looked up again
        // its popup would be showing by now.
        Phone.run(2500);
        assertFalse("the chosen address is not looked up again", field("callTaxiDestination").isPopupShowing());
        SeekBar passengers = Phone.view("callTaxiPassengersNum").findViewById(R.id.sliderSeekbar);
        // The form reads progress 100 as 2 passengers, as the label check on the next line
        // confirms.
        passengers.setProgress(100);
        Phone.waitForText(Phone.string("people_word") + ": 2", 1000);
        Phone.tapId("callTaxiConfirmButton");

        // The result row names the taxi that took the call and carries a distance. The recorded
        // call must hold the passenger count, the geocoded destination and its latitude.
        TextView row = (TextView) Phone.waitForText("Taxi: 125 IZH-1250 Sedan", 3000);
        assertTrue(row.getText().toString(), row.getText().toString().contains(Phone.string("distance_word") + ": "));
        JSONObject call = lastCall();
        assertEquals(2, call.getInt("pass_no"));
        assertEquals("Plateia Syntagmatos 1 105 63 Athens,Greece", call.getString("Destination"));
        assertEquals(37.9755, call.getDouble("dest_lat"), 1e-6);
        Phone.waitForText("Taxi 125 (IZH-1250) accepted your call", 3000);

        // The pickup may take up to 10 s. Afterwards the row has no cancel control and shows the
        // tick icon, and closing the call brings the call button back.
        Phone.waitForText(Phone.string("call_picked_up"), 10000);
        assertNull(Phone.view("call_res_row_cancel_linear"));
        ImageView image = Phone.view("call_res_row_image");
        assertEquals(R.drawable.tick_circle, shadowOf(image.getDrawable()).getCreatedFromResId());
        Phone.tapId("map_call_close");
        assertTrue(Phone.view("map_call_taxi_button").isShown());
    }

    /** J12: cancelling a coming taxi asks for a reason and releases the taxi. */
    @Test
    public void cancellingATaxiNeedsAReasonAndFreesIt() throws Exception {
        openCallForm();
        Phone.tapId("callTaxiConfirmButton");
        Phone.waitForText("Taxi: 125 IZH-1250 Sedan", 3000);
        // The confirmation names the taxi number. Pressing the positive button with the comment
        // empty is refused with an error instead of cancelling the call.
        Phone.tapId("call_res_row_cancel_linear");
        Phone.waitForText(Phone.string("cancel_taxi_confirmation", "125"), 2000);
        Phone.tapId("cancelTaxiPositiveButton");
        TextView comments = Phone.view("cancelTaxiCommentsTextView");
        assertEquals("Fill this field", String.valueOf(comments.getError()));

        Phone.type("cancelTaxiCommentsTextView", "Found another way");
        Phone.tapId("cancelTaxiPositiveButton");
        // The call button coming back marks the call as closed. The server's taxi entry then holds
        // status 255 and the typed comment, and Fleet lists taxi 125 as free.
        assertTrue(Phone.waitFor(() -> Phone.view("map_call_taxi_button") != null, 3000));
        assertEquals(255, taxiOfLastCall().getInt("status"));
        assertEquals("Found another way", taxiOfLastCall().getString("comment"));
        assertTrue(Fleet.isFree(125));
    }

    /** J11: with driver choice on, the drivers who offer are listed and the chosen one comes. */
    @Test
    public void withDriverChoiceTheChosenDriverComes() throws Exception {
        // Driver choice is switched on in the default shared preferences before the form opens, so
        // confirming leads to the drivers' list.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("driver_checked", true).apply();
        // Taxi 517's record now has an empty make and model and the text "null" as its photo,
        // which its row has to show as an empty name and no image.
        Fleet.taxi(517).put("CarMake", "").put("TaxiModel", "").put("DriverImage", "null");   // a driver with no car make or photo
        openCallForm();
        Phone.tapId("callTaxiConfirmButton");
        assertTrue(Phone.screen(), Phone.waitFor(() -> Phone.top() instanceof DriverChooseActivity, 4000));
        Phone.waitForText(Phone.string("choose_driver_title", 3), 2000);
        // Three drivers are tapped in turn. The checks below require that only the last tap stays
        // chosen.
        Phone.tap("Kostas Nikolaou");
        Phone.tap("John Papas");
        Phone.tap("Anna Mitsou");
        // one row shows chosen, and the heart and feature icons stay with their own drivers
        RecyclerView drivers = Phone.view("driverChooseList");
        List<String> chosen = new ArrayList<>(), hearts = new ArrayList<>(), featured = new ArrayList<>();
        // Walks the rows on screen and sorts their names by selected background colour, visible
        // heart and visible fifth feature icon. After the selection changes redraw the list, this
        // shows each row's icons still belong to its own driver.
        for (int i = 0; i < drivers.getChildCount(); i++) {
            View row = drivers.getChildAt(i);
            String name = ((TextView) row.findViewById(R.id.driver_name)).getText().toString();
            if (((ColorDrawable) row.getBackground()).getColor() == row.getResources().getColor(R.color.driver_row_selected_bg)) chosen.add(name);
            if (row.findViewById(R.id.fav_img).getVisibility() == View.VISIBLE) hearts.add(name);
            if (row.findViewById(R.id.feature_5).getVisibility() == View.VISIBLE) featured.add(name);
            // This is the row of taxi 517's driver edited above: the vehicle name must be empty
            // and the photo view must hold no drawable.
            if (name.equals("Kostas Nikolaou")) {
                assertEquals("", ((TextView) row.findViewById(R.id.vehicle_name)).getText().toString());
                assertNull(((ImageView) row.findViewById(R.id.imageView2)).getDrawable());
            }
        }
        assertEquals("[Anna Mitsou]", chosen.toString());
        assertEquals("[Kostas Nikolaou]", hearts.toString());
        assertFalse(featured.toString(), featured.contains("Anna Mitsou"));
        Phone.tapId("driverChooseConfirmButton");

        // Confirming returns to the map with taxi 402 as the call's only taxi, while taxi 125
        // stays free.
        assertTrue(Phone.waitFor(() -> Phone.top() instanceof MapActivity, 3000));
        Phone.waitForText("Taxi: 402 IZH-4020 Sedan", 4000);
        assertEquals(1, lastCall().getJSONArray("taxis").length());
        assertTrue(Fleet.isFree(125));
    }

    /** J11: leaving the drivers' list without choosing cancels the call. */
    @Test
    public void stoppingTheDriverChoiceCancelsTheCall() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("driver_checked", true).apply();
        openCallForm();
        Phone.tapId("callTaxiConfirmButton");
        assertTrue(Phone.waitFor(() -> Phone.top() instanceof DriverChooseActivity, 4000));
        // Leaving the list must return to the map with its call button, mark the recorded call
        // cancelled and leave all three offering taxis free.
        Phone.tapId("driverChooseCancelButton");

        assertTrue(Phone.waitFor(() -> Phone.top() instanceof MapActivity && Phone.view("map_call_taxi_button") != null, 4000));
        assertTrue(lastCall().getBoolean("cancelled"));
        assertTrue(Fleet.isFree(125) && Fleet.isFree(402) && Fleet.isFree(517));
    }

    /** J10: the car types are those of the pickup's area; none of the type in reach is told. */
    @Test
    public void atTheAirportItsCarTypesAreOfferedAndNoSedanIsInReach() throws Exception {
        openCallForm();
        AutoCompleteTextView pickup = field("callTaxiPickAddress");
        pickup.requestFocus();
        pickup.setText("Athens International Airport");
        // The airport search resolves to a highway address. The car-type slider then offers that
        // area's types, including station wagon but not minivan.
        pick("Attiki Odos 190 19 Spata,Greece");
        Phone.waitForText("Station wagon", 1000);
        assertNull(Phone.find("Minivan"));
        // a car type's picture, tall or wide, fits inside the slider's round thumb
        views.Slider.ThumbDrawable thumb = (views.Slider.ThumbDrawable) ((SeekBar) Phone.view("callTaxiCarTypeSlider").findViewById(R.id.sliderSeekbar)).getThumb();
        // The thumb fits a picture inside its rect while keeping the aspect ratio. A 50×100 bitmap
        // in a 36×36 rect is bound by its height, so it becomes 36 high and 36×50/100 = 18 wide.
        Bitmap tall = thumb.createdScaledAspectRatioBitmap(new RectF(0, 0, 36, 36), Bitmap.createBitmap(50, 100, Bitmap.Config.ARGB_8888));
        assertEquals(18, tall.getWidth());
        assertEquals(36, tall.getHeight());

        Phone.tapId("callTaxiConfirmButton");
        // The call is sent with car_type 1. The form reports that no taxi was found and leaves the
        // call button on the map.
        Phone.waitForText(Phone.string("call_no_taxi"), 3000);
        assertEquals(1, lastCall().getInt("car_type"));
        assertTrue(Phone.view("map_call_taxi_button").isShown());
    }

    /** J18: the map repeats the call saved from the history (CallsAdapter.repeat_call_function). */
    @Test
    public void repeatedCallIsPlacedAgain() throws Exception {
        MapActivity map = loginToMap();
        // The saved call uses the history's field names, with the coordinates as integer strings
        // in millionths of a degree. The pickup is also saved separately as an address and integer
        // coordinates.
        JSONObject call = new JSONObject().put("pick_up_address", "Sofokleous 27").put("pick_up_city", "Athens")
                .put("note", "").put("pick_up_long", "23726800").put("pick_up_lat", "37981500")
                .put("taxis_num", "1").put("pass_num", "1").put("destination", "").put("adjusted_address_num", "0");
        CallDataHandler.save_call_taxi_data(map, call);
        CallDataHandler.save_pick_up_address(map, "Sofokleous 27");
        CallDataHandler.save_pick_up_long_int(map, 23726800);
        CallDataHandler.save_pick_up_lat_int(map, 37981500);
        // The change_to_wait extra makes the new MapActivity place the saved call and wait for its
        // taxi.
        map.startActivity(new Intent(map, MapActivity.class).putExtra("change_to_wait", "yes"));

        Phone.waitForText("Taxi: 210 IZH-2100 Station wagon", 4000);
        // The recorded call carries the saved road name, and its longitude 23726800 is written as
        // "23.726800". Only one MapActivity may remain, so the repeat must not leave the old map
        // behind it.
        assertEquals("Sofokleous 27", lastCall().getString("RoadName"));
        assertEquals("23.726800", lastCall().getString("GeoX"));
        assertEquals(1, Phone.activities().stream().filter(a -> a instanceof MapActivity).count());
    }

    /** J12: a call still running when the app's process ended is waited for again. */
    @Test
    public void callThatOutlivesTheAppIsWaitedForAgain() {
        openCallForm();
        Phone.tapId("callTaxiConfirmButton");
        Phone.waitForText("Taxi: 125 IZH-1250 Sedan", 3000);
        // Finishing the map and clearing the static results list leaves no in-memory trace of the
        // call, as when the process ends.
        Phone.top().finish();
        Phone.run(100);
        MapContainerFragment.call_results_array.clear();
        assertFalse(Phone.activities().stream().anyMatch(a -> a instanceof MapActivity));

        // A fresh MapActivity with no extras must fetch the running call from the server and show
        // its taxi again.
        Phone.start(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class));
        Phone.waitForText("Taxi: 125 IZH-1250 Sedan", 4000);
    }
}
