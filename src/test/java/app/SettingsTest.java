/*
 * Robolectric UI tests that drive the app through the Phone helper against StandInServer, covering
 * settings, account, contact, centres, tutorial, about and the SMS call dialog. Each test logs in
 * with loginToMap or openSettings, walks the side menu, acts on the screen, then checks the screen
 * together with what the server holds (serverAccount, StandInServer data and log) or the stored
 * preferences. Tests that need other server data change ServerInfo or preferences before logging
 * in. Web screens are checked in two steps: loaded reads the url a WebView was asked for, and page
 * fetches that url over HTTP. Links handed to other apps are read back with handedOn.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.kostas.iqtaxi.LogInActivity;
import com.example.kostas.iqtaxi.MapActivity;

import definitions.UserProfileHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import phone.Phone;
import phone.StandInMap;
import standin.Accounts;
import standin.StandInServer;

/** Step 10: settings, account, contact us, city centres, tutorial, about, the SMS call's dialog. */
public class SettingsTest extends AppTest {

    /** The url a WebView was asked to load (WebViews don't load pages here). */
    static String loaded(String webViewId) {
        // The web screen can open after the tap has returned, so this waits up to 5 s for the view
        // to exist before reading it.
        assertTrue(Phone.screen(), Phone.waitFor(() -> Phone.view(webViewId) != null, 5000));
        // Robolectric's ShadowWebView records the last url given to the WebView, so this returns
        // what was requested, not a page that was fetched.
        return shadowOf((WebView) Phone.view(webViewId)).getLastLoadedUrl();
    }

    /** The page the phone gets for the url (hard-coded hosts too, through its proxy setting). */
    static String page(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The url is the assertion message, so a failing status names the page that failed.
        assertEquals(url, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            // Reads the body to its end and decodes it as UTF-8; the try-with-resources closes the
            // stream even when reading fails.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The intent handed to another app through the chooser, the last one first. */
    static Intent handedOn() {
        // At least one intent must have reached Phone.external within 2 s.
        assertTrue(Phone.waitFor(() -> !Phone.external.isEmpty(), 2000));
        // Removing the newest entry means repeated calls in one test take intents newest first,
        // and each one only once. The chooser wraps the real intent in EXTRA_INTENT, which is
        // unwrapped here.
        return Phone.external.remove(Phone.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Logs in, opens the drawer, taps Settings and waits up to 2 s for the settings title.
     */
    static void openSettings() {
        loginToMap();
        openSideMenu();
        Phone.tap(Phone.string("drawer_settings"));
        Phone.waitForText(Phone.string("settings_title"), 2000);
    }

    static JSONObject serverAccount() {
        // Looks up the server's copy of the account by the token the app holds, so assertions see
        // what the server stored rather than the app's local profile.
        return Accounts.byToken(UserProfileHandler.token(RuntimeEnvironment.getApplication()));
    }

    static void logIn(String mobile, String password) {
        // The app must already be heading to the login screen, after a logout or a changed mobile;
        // otherwise this fails after 5 s.
        assertTrue(Phone.screen(), Phone.waitFor(() -> Phone.top() instanceof LogInActivity, 5000));
        Phone.type("login_mobile", mobile);
        Phone.type("log_in_pass", password);
        Phone.tapId("log_in_button");
        // A non-null StandInMap.onScreen() means the map is ready; 15 s leaves time for the login
        // and the map start-up.
        assertTrue(Phone.screen(), Phone.waitFor(() -> Phone.top() instanceof MapActivity && StandInMap.onScreen() != null, 15000));
    }

    /** J32: the other renderer after the map restarts. */
    @Test
    public void switchingTheMapTypeRestartsTheMapWithTheOtherRenderer() {
        openSettings();
        // Mapbox is the renderer before anything is changed.
        assertEquals("Mapbox", StandInMap.onScreen().provider);
        // Keeps the current activity so the check below can prove a new MapActivity replaced it.
        MapActivity before = (MapActivity) Phone.top();
        Phone.tap(Phone.string("googleMaps"));
        Phone.tapId("settings_save_button");
        Phone.waitForText(Phone.string("map_needs_to_be_refreshed"), 2000);
        Phone.tap(Phone.string("ok"));
        // Markers on the new map show it finished setting up, not just that the activity was
        // created.
        assertTrue(Phone.screen(), Phone.waitFor(() -> Phone.top() instanceof MapActivity && Phone.top() != before
                && StandInMap.onScreen() != null && !StandInMap.onScreen().markers().isEmpty(), 15000));
        assertEquals("Google Maps", StandInMap.onScreen().provider);
        assertTrue(before.isDestroyed());
        // Preference keys are the user's e-mail followed by the setting's name.
        assertEquals("GOOGLE_MAPS", pref("maria@example.comsaved_user_map_type"));
    }

    /** J32: a stored map type the server's list no longer shows as a choice stays on save. */
    @Test
    public void aMapTypeNotAmongTheChoicesStaysOnSave() throws Exception {
        // The server's map type list is changed before login, so the settings screen is built from
        // it.
        StandInServer.data().getJSONObject("ServerInfo").put("passenger_android_mapTypes", "GOOGLE_MAPS, MAPBOX");
        // commit() writes at once, so the stored type is in place before the settings screen reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("maria@example.comsaved_user_map_type", "MAPBOX").commit();
        openSettings();
        Phone.tapId("settings_save_button");
        // The settings screen closing, with its save button gone, shows the save has finished.
        assertTrue(Phone.waitFor(() -> Phone.view("settings_save_button") == null, 2000));
        assertEquals("MAPBOX", pref("maria@example.comsaved_user_map_type"));
    }

    /** J32: units, reminder and map lock are saved for this user, and the map locks at once. */
    @Test
    public void unitsReminderAndMapLockAreKeptForTheUser() {
        openSettings();
        Phone.tapId("miles_radio");
        Spinner reminder = Phone.view("app_minutes_to_notify_spinner");
        // The position of "30" is looked up in the interval_minutes array, so the test does not
        // depend on where that entry sits in the array.
        reminder.setSelection(java.util.Arrays.asList(RuntimeEnvironment.getApplication().getResources()
                .getStringArray(gr.iqs.iqtaxi_azure.R.array.interval_minutes)).indexOf("30"));
        Phone.tapId("settings_lock_map_checkbox");
        Phone.tapId("settings_save_button");
        assertTrue(Phone.waitFor(() -> Phone.view("settings_save_button") == null, 2000));
        // Scrolling is off on the map that is already showing, so the lock takes effect without
        // reopening the map.
        assertFalse(StandInMap.onScreen().scrollGestures);

        // Reopening settings checks that the saved values are read back into the controls.
        Phone.tap(Phone.string("drawer_settings"));
        assertTrue(((RadioButton) Phone.view("miles_radio")).isChecked());
        assertEquals("30", ((Spinner) Phone.view("app_minutes_to_notify_spinner")).getSelectedItem());
        assertTrue(((CheckBox) Phone.view("settings_lock_map_checkbox")).isChecked());
        // Miles are stored as "m".
        assertEquals("m", pref("maria@example.comsaved_user_distance_metrics"));
        assertEquals("30", pref("maria@example.comsaved_user_interval_time"));
    }

    /** J4 (entry B): the language flag of the settings restarts the map in the chosen language. */
    @Test
    public void theSettingsLanguageShowsTheMenuInTheChosenLanguage() {
        openSettings();
        Phone.tapId("settings_country_flag");
        AccountTest.tapRow(Phone.string("greek"));
        Phone.tapId("settings_save_button");
        // Waits up to 15 s for a MapActivity whose locale language is "el" and whose map is ready,
        // which is the restarted map.
        assertTrue(Phone.screen(), Phone.waitFor(() -> Phone.top() instanceof MapActivity && Phone.top().getResources()
                .getConfiguration().locale.getLanguage().equals("el") && StandInMap.onScreen() != null, 15000));
        assertEquals("el_GR", pref("maria@example.comsaved_user_lang"));
        openSideMenu();
        // These are the Greek labels of the contact, how it works, logout and settings entries.
        for (String entry : new String[]{"Επικοινωνία", "Πώς λειτουργεί", "Αποσύνδεση", "Ρυθμίσεις"}) {
            Phone.waitForText(entry, 2000);
        }
    }

    /** J29: name and e-mail, after an invalid e-mail was refused. */
    @Test
    public void nameAndEmailAreSavedAndAnInvalidEmailIsRefused() {
        loginToMap();
        openSideMenu();
        Phone.tapId("drawer_account_button");
        Phone.type("account_first_name", "Marianna");
        Phone.type("account_email", "marianna@");
        Phone.tapId("settings_save_button");
        Phone.waitForText(Phone.string("invalid_email_msg"), 2000);
        // android.R.string.yes is the platform's Yes label, and tapping it closes the invalid
        // e-mail dialog. The server keeping the old e-mail shows the refused value was never sent.
        Phone.tap(RuntimeEnvironment.getApplication().getString(android.R.string.yes));
        assertEquals("maria@example.com", serverAccount().optString("email"));

        Phone.type("account_email", "marianna@example.com");
        Phone.tapId("settings_save_button");
        // The account screen closing shows the server accepted the save.
        assertTrue(Phone.waitFor(() -> Phone.view("account_email") == null, 5000));
        assertEquals("Marianna", serverAccount().optString("fname"));
        assertEquals("marianna@example.com", serverAccount().optString("email"));
        // The app's local profile must hold the new values as well as the server.
        assertEquals("marianna@example.com", UserProfileHandler.email(RuntimeEnvironment.getApplication()));
        assertEquals("Marianna", UserProfileHandler.fname(RuntimeEnvironment.getApplication()));
    }

    /** J30: the new password logs in. */
    @Test
    public void aChangedPasswordLogsIn() {
        loginToMap();
        openSideMenu();
        Phone.tapId("drawer_account_button");
        Phone.tapId("password_preview_container");
        // entries that differ: the dialog comes back, nothing is sent
        Phone.type("password", "newpass7");
        Phone.type("password_ver", "newpass8");
        Phone.tap(Phone.string("ok"));
        assertTrue(Phone.waitFor(() -> Phone.view("password") != null, 3000));
        // StandInServer.log records the requests; no updateV2 entry proves the mismatched
        // passwords were not sent.
        assertFalse(StandInServer.log.toString().contains("updateV2"));
        Phone.type("password", "newpass7");
        Phone.type("password_ver", "newpass7");
        Phone.tap(Phone.string("ok"));
        assertTrue(Phone.waitFor(() -> Phone.view("password_preview_container") == null, 5000));

        Phone.tap(Phone.string("side_bar_logout"));
        Phone.tap(Phone.string("yes"));
        // Logging in with the new password passes only if the server accepted the change, because
        // logIn waits for the map.
        logIn("6900000001", "newpass7");
    }

    /** J29, J34: a reply that comes after the user closed the account or the centres dialog is dropped. */
    @Test
    public void aReplyAfterItsDialogWasClosedIsDropped() {
        loginToMap();
        openSideMenu();
        // Order matters here: the held update is released only after the account screen is closed,
        // so its 503 reply arrives for a screen that no longer exists.
        Held update = hold("client.aspx:updateV2", "", 503, "unavailable");
        Phone.tapId("drawer_account_button");
        Phone.type("account_first_name", "Marianna");
        Phone.tapId("settings_save_button");
        update.waitAsked();
        Phone.back();
        assertTrue(Phone.waitFor(() -> Phone.view("account_first_name") == null, 2000));
        update.release();

        // The same pattern for the centres list: its request is held, the list is cancelled, and
        // then the reply is released.
        Held centres = hold("client.aspx:centers_json:acct", "", 503, "unavailable");
        Phone.tap(Phone.string("side_bar_cities"));
        centres.waitAsked();
        Phone.tapId("cities_list_cancel");
        centres.release();
        // One window over the map means neither late 503 reply opened an error dialog.
        assertTrue(Phone.screen(), Phone.top() instanceof MapActivity && Phone.windows().size() == 1);
    }

    /** J31: a changed mobile goes back to the login screen, where it logs in. */
    @Test
    public void aChangedMobileReturnsToTheLoginScreenAndLogsIn() {
        loginToMap();
        openSideMenu();
        Phone.tapId("drawer_account_button");
        // The account screen shows the mobile with its +30 country prefix.
        Phone.waitForText("+306900000001", 2000);
        Phone.tapId("phone_preview_container");
        Phone.type("account_mobile", "6900000009");
        Phone.tap(Phone.string("ok"));
        Phone.waitForText(Phone.string("change_mobile_phone_process"), 2000);
        Phone.tap(Phone.string("continue_word"));
        // The existing password still works for the new mobile.
        logIn("6900000009", "secret1");
        assertEquals("6900000009", serverAccount().optString("mobile"));
    }

    /** J31: a mobile another account has is refused; the user stays and the account keeps its own. */
    @Test
    public void aMobileInUseIsRefused() {
        loginToMap();
        openSideMenu();
        Phone.tapId("drawer_account_button");
        Phone.tapId("phone_preview_container");
        Phone.type("account_mobile", "6900000002");
        Phone.tap(Phone.string("ok"));
        Phone.tap(Phone.string("continue_word"));
        Phone.waitForText(Phone.string("mobile_already_in_use"), 5000);
        // The user stays on the map instead of being sent to the login screen.
        assertTrue(Phone.top() instanceof MapActivity);
        assertEquals("6900000001", serverAccount().optString("mobile"));
        // Both the server and the app's local profile keep the old mobile.
        assertEquals("6900000001", UserProfileHandler.mobile(RuntimeEnvironment.getApplication()));
    }

    /** J33: the phones, websites and e-mails of ServerInfo, each handed to its app. */
    @Test
    public void contactUsHandsPhonesWebsitesAndEmailsToTheirApps() throws Exception {
        // The HTML holds '#' and '%', and the assertion below checks they reach the WebView
        // exactly as they are.
        String info = "<p>IQTaxi, taxi #1 in Athens: 100% on time.</p>";
        StandInServer.data().getJSONObject("ServerInfo").getJSONArray("publicInfoArray").getJSONObject(0)
                .getJSONObject("localisedData").getJSONObject("en_US").put("infoHTML", info);
        loginToMap();
        openSideMenu();
        Phone.tap(Phone.string("side_bar_contact_us"));
        assertTrue(Phone.waitFor(() -> Phone.view("contact_us_webview") != null, 2000));
        assertEquals(info, shown("contact_us_webview"));
        Phone.tap("+302101234567");
        Intent dial = handedOn();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number shown as +302101234567 is dialled with the leading + written as 00, giving
        // tel:00302101234567.
        assertEquals("tel:00302101234567", dial.getData().toString());
        Phone.tap("http://localhost:18080/site/");
        assertEquals("http://localhost:18080/site/", handedOn().getData().toString());
        Phone.tap("info@iqtaxi.example");
        Intent mail = handedOn();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@iqtaxi.example", mail.getData().toString());
        // The second number of ServerInfo is listed too.
        Phone.waitForText("+302107654321", 1000);
    }

    /** J33 and the menu's plain share when ServerInfo has no public info: an empty page, a share without a link. */
    @Test
    public void contactUsAndShareGoOnWithoutThePublicInfo() throws Exception {
        JSONObject info = StandInServer.data().getJSONObject("ServerInfo");
        info.remove("publicInfoArray");
        // Campaigns are turned off as well, so the menu's share has no link to add.
        info.put("campaignsEnabled", false);
        loginToMap();
        openSideMenu();
        Phone.tap(Phone.string("side_bar_contact_us"));
        assertTrue(Phone.screen(), Phone.waitFor(() -> Phone.view("contact_us_webview") != null, 3000));
        // With no public info, the phone list is empty and the screen still opens.
        assertEquals(0, ((ListView) Phone.view("contact_us_phone_list")).getCount());
        Phone.back();
        Phone.tapId("side_bar_share");
        Intent share = handedOn();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A null EXTRA_TEXT means the share carries no link.
        assertNull(share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** J34: the server's centres; a tapped one opens its page. */
    @Test
    public void theCitiesListOpensACentresPage() throws Exception {
        loginToMap();
        openSideMenu();
        Phone.tap(Phone.string("side_bar_cities"));
        Phone.waitForText("Thessaloniki", 5000);
        AccountTest.tapRow("Thessaloniki");
        String url = loaded("city_webview");
        assertEquals(StandInServer.base() + "centres/2/", url);
        // The fetched page holds the centre's phone, so the url leads to a real page.
        assertTrue(page(url).contains("+302310123456"));
    }

    /** J35 (side menu): the tutorial page of the server in the user's language. */
    @Test
    public void howItWorksLoadsTheTutorialPage() throws Exception {
        loginToMap();
        openSideMenu();
        Phone.tap(Phone.string("side_bar_how_it_works"));
        String url = loaded("presentation_web_view");
        // The lang parameter is the user's locale, en_US here.
        assertEquals(StandInServer.base() + "tutorial/index.aspx?lang=en_US", url);
        assertTrue(page(url).contains("How IQTaxi works"));
    }

    /** J36: the version and the about page of the hard-coded host. */
    @Test
    public void aboutShowsTheVersionAndTheAboutPage() throws Exception {
        loginToMap();
        openSideMenu();
        Phone.tap(Phone.string("drawer_about"));
        String url = loaded("app_info_web_view");
        // This host is not StandInServer.base(), yet page() still fetches it through the phone's
        // proxy setting.
        assertEquals("http://cabapp-com.example/Customer/iqtaxi/about/index.aspx?lang=en_US", url);
        assertTrue(page(url).contains("About IQTaxi"));
        assertTrue(((TextView) Phone.view("app_info_full_name_version")).getText().length() > 0);
    }

    /** J40 (its dialog only; the menu entry is hidden): an SMS to the centre of the chosen city. */
    @Test
    public void theSmsCallDialogSendsTheRequestToTheChosenCitysCentre() throws Exception {
        // Enabled before login, so the app sees the feature as on.
        StandInServer.data().getJSONObject("ServerInfo").put("sms_call_enabled", true);
        loginToMap();
        openSideMenu();
        // The menu entry is hidden, so its view is looked up by id and tapped directly instead of
        // by its text.
        Phone.tap(Phone.top().findViewById(gr.iqs.iqtaxi_azure.R.id.side_bar_msg_call));
        // The dialog stores the fetched city list under the "cities" preference; waiting for it
        // ensures the picker has entries.
        assertTrue(Phone.waitFor(() -> !pref("cities").isEmpty(), 5000));
        Phone.tapId("nomos_text");
        Phone.waitForText("Thessaloniki", 2000);
        // Patras is not offered as a choice in the city picker.
        assertTrue(Phone.find("Patras") == null);
        AccountTest.tapRow("Thessaloniki");
        Phone.type("msg_call_address", "Egnatia 10");
        Phone.tapId("msg_call_send");
        Intent sms = handedOn();
        assertEquals("smsto:+302310123456", sms.getData().toString());
        // The message body joins the typed address and the chosen city with a comma.
        assertTrue(sms.getStringExtra("sms_body").contains("Egnatia 10, Thessaloniki"));
    }
}
