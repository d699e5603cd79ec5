package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import com.example.kostas.iqtaxi.MapActivity;
import com.google.android.gms.maps.model.LatLng;

import definitions.UserProfileHandler;
import misc.BaseServiceHandler;
import misc.FavoritesHandler;
import objects.Favorite;

import phone.Phone;
import phone.StandInMap;
import standin.Places;
import standin.StandInServer;

/** Favourite places (step 9): the favourites list, the place editor, places saved from elsewhere. */
public class PlacesTest extends AppTest {

    private static final String MARIA = "6900000001";

    private static List<JSONObject> places() {
        return Places.of(MARIA);
    }

    private static JSONObject place(String name) {
        for (JSONObject p : places()) {
            if (name.equals(p.optString("descr"))) {
                return p;
            }
        }
        return null;
    }

    /** The row of the favourites list that shows this text. */
    private static View row(String text) {
        ListView list = Phone.view("settingsFavoritesList");
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(gr.iqs.iqtaxi_azure.R.id.favoritesCellTextView);
            if (t.getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static void openFavorites() {
        openSideMenu();
        Phone.tapId("side_bar_favorites");
        assertTrue(Phone.screen(), Phone.waitFor(() -> Phone.view("settingsFavoritesList") != null
                && row(Phone.string("add_favorite")) != null, 5000));
    }

    /** The editor is open; fills it in and saves. */
    private static void save(String name, String kind) {
        assertTrue(Phone.screen(), Phone.waitFor(() -> Phone.view("favoriteEditName") != null, 3000));
        if (name != null) {
            Phone.type("favoriteEditName", name);
        }
        Phone.tapId(kind);
        Phone.tap(Phone.string("save"));
    }

    /** J27: Home and Work placeholders, then her places; a placeholder creates, a place edits, delete asks. */
    @Test
    public void favouritesListCreatesEditsAndDeletesPlaces() {
        loginToMap();
        openFavorites();
        // placeholders show no edit / delete icons, and a long press on them asks nothing
        View work = row(Phone.string("work_address"));
        assertFalse(work.findViewById(gr.iqs.iqtaxi_azure.R.id.favoritesCellDeleteIcon).isShown());
        ListView list = Phone.view("settingsFavoritesList");
        list.getOnItemLongClickListener().onItemLongClick(list, work, list.indexOfChild(work), 0);
        Phone.run(100);
        assertEquals(Phone.screen(), 1, Phone.windows().size());

        // the Home placeholder: the editor opens over the map, for the place at the map centre
        Phone.tap(Phone.string("home_address"));
        Phone.waitForText(Phone.string("favorite_new_title"), 3000);
        assertNotNull(Phone.find("Aiolou 100 105 64 Athens"));
        assertTrue(((RadioButton) Phone.view("favoriteEditHome")).isChecked());
        StandInMap map = StandInMap.onScreen();
        save(null, "favoriteEditHome");
        assertTrue(Phone.screen(), Phone.waitFor(() -> place("Home") != null, 5000));
        JSONObject home = place("Home");
        assertEquals("1", home.optString("category"));
        assertEquals(map.lat, home.optLong("lat") / 1e6, 1e-4);
        assertEquals(map.lng, home.optLong("lng") / 1e6, 1e-4);

        // the list shows it as her place now; tapping it edits its name and kind
        openSideMenu();
        assertTrue(Phone.screen(), Phone.waitFor(() -> row("Home") != null
                && row("Home").findViewById(gr.iqs.iqtaxi_azure.R.id.favoritesCellEditIcon).isShown(), 3000));
        Phone.tap("Home");
        Phone.waitForText(Phone.string("favorite_edit_title"), 3000);
        save("Office", "favoriteEditWork");
        assertTrue(Phone.screen(), Phone.waitFor(() -> place("Office") != null, 5000));
        assertEquals("0", place("Office").optString("category"));
        assertEquals(1, places().size());

        // delete asks first, then the place goes and the Home and Work rows are placeholders again
        openSideMenu();
        assertTrue(Phone.screen(), Phone.waitFor(() -> row("Office") != null && row(Phone.string("home_address")) != null, 3000));
        Phone.tap(row("Office").findViewById(gr.iqs.iqtaxi_azure.R.id.favoritesCellDeleteIcon));
        Phone.waitForText(Phone.string("favorites_confirm_delete", "Office"), 3000);
        Phone.tapId("cancelTaxiPositiveButton");
        assertTrue(Phone.screen(), Phone.waitFor(() -> places().isEmpty() && row("Office") == null, 5000));
        assertNotNull(row(Phone.string("work_address")));
    }

    /** The editor wants a name; a save the server can't do shows why and changes nothing. */
    @Test
    public void editorNeedsANameAndShowsAFailedSave() {
        loginToMap();
        openFavorites();
        Phone.tap(Phone.string("work_address"));
        assertTrue(Phone.screen(), Phone.waitFor(() -> Phone.view("favoriteEditName") != null, 3000));
        Phone.type("favoriteEditName", " ");
        Phone.tap(Phone.string("save"));
        assertEquals(Phone.string("favorite_name_required"), ((TextView) Phone.view("favoriteEditName")).getError());

        StandInServer.failing.add("client.aspx");
        save("Office", "favoriteEditWork");
        Phone.waitForText(Phone.string("generic_error_message"), 5000);
        assertNotNull(Phone.find(Phone.string("creating_favorite")));
        assertTrue(places().isEmpty());
    }

    /** A place the handler's list doesn't hold (the list not loaded yet) is deleted all the same. */
    @Test
    public void aPlaceDeletedBeforeTheListIsLoadedIsDeleted() {
        MapActivity activity = loginToMap();
        String token = UserProfileHandler.token(activity);
        FavoritesHandler handler = FavoritesHandler.sharedInstance();
        Favorite gym = new Favorite(new LatLng(37.9758, 23.733), Favorite.FavoriteType.GENERAL);
        gym.setDescription("Gym");
        boolean[] done = {false};
        handler.createFavorite(token, gym, false, new BaseServiceHandler.OnResultsReadyListener<Favorite>() {
            @Override
            public void onResultsReady(Favorite[] ignored) {
                handler.getFavorites(token, new BaseServiceHandler.OnResultsReadyListener<Favorite>() {
                    @Override
                    public void onResultsReady(Favorite[] favorites) {
                        handler.deleteFavorite(token, favorites[0], new BaseServiceHandler.OnResultsReadyListener<Favorite>() {
                            @Override
                            public void onResultsReady(Favorite[] left) {
                                done[0] = true;
                            }
                        });
                    }
                });
            }
        });
        assertTrue(Phone.screen(), Phone.waitFor(() -> done[0], 5000));
        assertTrue(places().isEmpty());
    }

    /** The ⋮ menu of an address field of the call dialog: taps one of its options. */
    private static void fieldOption(String field, String option) {
        View search = Phone.view(field);
        Phone.tap(search.findViewById(gr.iqs.iqtaxi_azure.R.id.locationSearchViewMoreOptionsButton));
        Phone.tap(Phone.waitForText(Phone.string(option), 3000));
    }

    /** J28: an address found in the call dialog is saved and offered by the dialog's favourites. */
    @Test
    public void addressFromASearchBecomesAFavourite() {
        loginToMap();
        Phone.tapId("map_call_taxi_button");
        assertTrue(Phone.screen(), Phone.waitFor(() -> Phone.view("callTaxiDestination") != null, 3000));
        TextView destination = Phone.view("callTaxiDestination").findViewById(gr.iqs.iqtaxi_azure.R.id.locationSearchSearchEditText);
        destination.requestFocus();
        destination.setText("Acropolis Museum");
        destination.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
        Phone.tap(Phone.waitForText("Dionysiou Areopagitou 15", 5000));

        fieldOption("callTaxiDestination", "add_to_favorites");
        Phone.waitForText(Phone.string("favorite_new_title"), 3000);
        assertNotNull(Phone.find("Dionysiou Areopagitou 15 117 42 Athens"));
        save("Museum", "favoriteEditOther");
        assertTrue(Phone.screen(), Phone.waitFor(() -> place("Museum") != null, 5000));
        assertEquals(37.9685, place("Museum").optLong("lat") / 1e6, 1e-5);
        assertEquals("2", place("Museum").optString("category"));

        // the pickup field's favourites offer it, and choosing it puts its address there
        fieldOption("callTaxiPickAddress", "favorites");
        Phone.waitForText(Phone.string("select_favorite"), 3000);
        Phone.tap("Museum");
        TextView pickup = Phone.view("callTaxiPickAddress").findViewById(gr.iqs.iqtaxi_azure.R.id.locationSearchSearchEditText);
        assertTrue(Phone.screen(), Phone.waitFor(() -> pickup.getText().toString().startsWith("Dionysiou Areopagitou 15"), 3000));
    }

    /** J21: a past call's pickup becomes a place: the map goes there; the list and the call dialog offer it. */
    @Test
    public void pastPickupBecomesAFavourite() {
        loginToMap();
        ListView calls = HistoryTest.openHistory();
        HistoryTest.select(calls, "1003", "call_row_favorite_call");
        assertTrue(Phone.screen(), Phone.waitFor(() -> Phone.top() instanceof MapActivity && Phone.view("favoriteEditName") != null, 3000));
        StandInMap map = StandInMap.onScreen();
        assertTrue(Phone.waitFor(() -> Math.abs(map.lat - 37.9773) < 1e-4 && Math.abs(map.lng - 23.7319) < 1e-4, 2000));
        assertNotNull(Phone.find("Ermou 10 105 63 Athens"));
        save("Office", "favoriteEditWork");
        assertTrue(Phone.screen(), Phone.waitFor(() -> place("Office") != null, 5000));
        assertEquals(37.9773, place("Office").optLong("lat") / 1e6, 1e-5);

        openFavorites();
        assertNotNull(row("Office"));
        assertNull(row(Phone.string("work_address")));
        Phone.back();
        Phone.back();
        Phone.tapId("map_call_taxi_button");
        fieldOption("callTaxiDestination", "favorites");
        Phone.waitForText(Phone.string("select_favorite"), 3000);
        Phone.tap("Office");
        TextView destination = Phone.view("callTaxiDestination").findViewById(gr.iqs.iqtaxi_azure.R.id.locationSearchSearchEditText);
        assertTrue(Phone.screen(), Phone.waitFor(() -> destination.getText().toString().startsWith("Ermou 10"), 3000));
    }
}
