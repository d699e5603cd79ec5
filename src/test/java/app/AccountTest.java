/*
 * Drives the login screen end to end through Phone's tap, type and wait helpers against
 * StandInServer, then checks both what the screen shows and what the server kept: Accounts
 * records, StandInServer.log and the app's shared preferences. Each test starts with start(),
 * which taps the app icon and waits up to ten seconds for LogInActivity. AppTest's before and
 * after hooks give each test a fresh phone. tapRow picks a list row by its visible text.
 * mapStarted watches for the next started activity on the main looper and does not run the map
 * screen.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.example.kostas.iqtaxi.LogInActivity;
import com.example.kostas.iqtaxi.MapActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import phone.Phone;
import standin.Accounts;
import standin.StandInServer;

/** Step 2: log in, register, forgotten password, GDPR, language and tutorial from the login screen. */
public class AccountTest extends AppTest {

    /**
     * The referrer field needs the mobile typed first. Picking "Advertisement" and tapping OK
     * brings up a second list, the one holding "Poster at the airport". "Radio" is picked from
     * that list, and its name must then fill account_referred.
     */
    @Test
    public void registerWithAReferrerFromThePortalThenLogInWithTheShownPassword() throws Exception {
        start();
        Phone.tap(Phone.string("register"));
        Phone.type("register_mobile", "6912345678");
        Phone.type("account_first_name", "Eleni");
        Phone.type("account_last_name", "Kosta");
        Phone.type("account_email", "eleni@example.com");
        Phone.tapId("account_referred");
        Phone.waitForText("Advertisement", 5000);
        tapRow("Advertisement");
        Phone.tap(Phone.string("ok"));
        Phone.waitForText("Poster at the airport", 3000);
        tapRow("Radio");
        Phone.tap(Phone.string("ok"));
        assertEquals("Radio", ((TextView) Phone.view("account_referred")).getText().toString());
        Phone.tapId("settings_save_button");

        String shown = ((TextView) Phone.waitForText(Phone.string("your_password_is", ""), 5000)).getText().toString();
        // The dialog text ends with the password, so everything after the last space is taken. For
        // example, a text ending in " 4821" gives "4821". This only holds while passwords contain
        // no space.
        String password = shown.substring(shown.lastIndexOf(' ') + 1);
        // The server keys accounts by country code "30" plus mobile. refID "31" is what
        // registration stored for the referrer picked above, and sname holds the last name.
        JSONObject user = Accounts.byMobile("30", "6912345678");
        assertEquals(password, user.getString("password"));
        assertEquals("31", user.getString("refID"));
        assertEquals("eleni@example.com", user.getString("email"));
        assertEquals("Kosta", user.getString("sname"));
        Phone.tap(Phone.string("ok"));

        // After OK the login screen already holds the new mobile, so only the password is typed. A
        // fresh account has not accepted the GDPR terms, so the terms dialog follows the login.
        assertEquals("6912345678", ((TextView) Phone.view("login_mobile")).getText().toString());
        Phone.type("log_in_pass", password);
        Phone.tap(Phone.string("login"));
        Phone.waitForText(Phone.string("gdpr_accept"), 5000);
    }

    /**
     * Refusals come in order: the referrer list before any mobile, then a two-digit mobile refused
     * on the phone, then a mobile that an existing account already holds, refused by the server.
     */
    @Test
    public void registerRefusesAMissingOrInvalidOrUsedMobile() {
        start();
        Phone.tap(Phone.string("register"));
        Phone.tapId("account_referred");
        Phone.waitForText(Phone.string("please_enter_mobile_first"), 2000);
        Phone.tap(Phone.string("ok"));

        Phone.type("register_mobile", "69");
        Phone.tapId("settings_save_button");
        Phone.waitForText(Phone.string("please_set_mobile"), 2000);
        Phone.tap(Phone.string("ok"));
        // No registerV2 in the request log proves the short mobile is turned down before any
        // request is sent.
        assertFalse(StandInServer.log.toString().contains("registerV2"));

        Phone.type("register_mobile", "6900000001");
        Phone.tapId("settings_save_button");
        Phone.waitForText(Phone.string("mobile_already_in_use"), 5000);
    }

    @Test
    public void passwordsGoBySmsWhenThatIsTheActivationMethod() throws Exception {
        // With ClientActivationMethod set to SMS, both registration and the forgotten password
        // send the password by SMS instead of showing it. Accounts.sms records each message as
        // "+<country code><mobile>: <password>".
        StandInServer.data().put("ClientActivationMethod", "SMS");
        start();
        Phone.tap(Phone.string("register"));
        Phone.type("register_mobile", "6912345678");
        Phone.tapId("settings_save_button");
        Phone.waitForText(Phone.string("password_via_sms_shortly"), 5000);
        String password = Accounts.byMobile("30", "6912345678").getString("password");
        assertEquals("+306912345678: " + password, Accounts.sms.get(0));
        Phone.tap(Phone.string("ok"));

        Phone.tap(Phone.string("forgot_my_password"));
        Phone.tap(Phone.string("yes"));
        Phone.waitForText(Phone.string("password_via_sms_shortly"), 5000);
        // The forgotten-password SMS carries the same password that registration made, so the
        // stored one is resent and no new one is made.
        assertEquals(2, Accounts.sms.size());
        assertEquals("+306912345678: " + password, Accounts.sms.get(1));
    }

    /**
     * Empty fields give a toast and send no loginV2. A wrong password gives invalid_login_msg. The
     * right one starts MapActivity with no terms dialog, because this account has accepted them.
     */
    @Test
    public void logInOpensTheMapAndRefusesEmptyFieldsAndAWrongPassword() throws Exception {
        start();
        Phone.tap(Phone.string("login"));
        assertEquals(Phone.string("log_in_set_input"), ShadowToast.getTextOfLatestToast());
        assertFalse(StandInServer.log.toString().contains("loginV2"));

        Phone.type("login_mobile", "6900000001");
        Phone.type("log_in_pass", "secret2");
        Phone.tap(Phone.string("login"));
        Phone.waitForText(Phone.string("invalid_login_msg"), 5000);
        Phone.tap(Phone.string("ok"));

        Phone.type("log_in_pass", "secret1");
        Phone.view("log_in_button").performClick();
        assertTrue(Phone.screen(), mapStarted());
        assertNull(Phone.find(Phone.string("gdpr_accept")));
        JSONObject maria = Accounts.byMobile("30", "6900000001");
        // UserProfile holds JSON whose token must match the server's for this account. The plain
        // password is kept under saved_open_password, and the phone's gcm_id preference must have
        // reached the server as the account's gcm.
        assertEquals(maria.getString("token"), new JSONObject(pref("UserProfile")).getString("token"));
        assertEquals("secret1", pref("saved_open_password"));
        assertEquals(pref("gcm_id"), maria.getString("gcm"));
    }

    @Test
    public void firstLoginAsksToAcceptTheGdprTermsBeforeTheMap() throws Exception {
        start();
        Phone.type("login_mobile", "6900000002");
        Phone.type("log_in_pass", "secret2");
        Phone.tap(Phone.string("login"));
        Phone.waitForText(Phone.string("gdpr_accept"), 5000);
        WebView terms = Phone.view("gdpr_terms");
        // The terms page is loaded from gdpr/terms.html under the server's base address.
        assertEquals(StandInServer.base() + "gdpr/terms.html", shadowOf(terms).getLastLoadedUrl());
        // Tapping OK without ticking the checkbox gives not_check and does not log in.
        Phone.tap(Phone.string("gdpr_ok"));
        Phone.waitForText(Phone.string("not_check"), 2000);
        Phone.tap(Phone.string("ok"));

        // Closing and confirming with yes drops the dialog and leaves the server's gdpr flag
        // false, so the next login asks again.
        Phone.tap(Phone.string("gdpr_close_button"));
        Phone.tap(Phone.string("yes"));
        assertNull(Phone.find(Phone.string("gdpr_accept")));
        JSONObject nikos = Accounts.byMobile("30", "6900000002");
        assertFalse(nikos.getBoolean("gdpr"));

        Phone.tap(Phone.string("login"));
        Phone.waitForText(Phone.string("gdpr_accept"), 5000);
        Phone.tapId("accept_checkbox");
        Phone.view("ag").performClick();
        assertTrue(Phone.screen(), mapStarted());
        // the login screen under the map has saved its state when the terms dialog goes
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(Phone.top(), new Bundle());
        // Running the main thread for 1.5 s after the state save lets any queued dialog work run.
        // The terms dialog must stay gone, and the server's flag is now true.
        Phone.run(1500);
        assertNull(Phone.find(Phone.string("gdpr_accept")));
        assertTrue(nikos.getBoolean("gdpr"));
    }

    @Test
    public void aLoginTheServerNeverAnswersEndsInServiceUnavailable() {
        // An empty heldPath matches every request path, because contains("") is true. So loginV2
        // waits on the gate, and the phone must show service_unavailable on its own. release()
        // then lets the waiting server thread answer 503 and end.
        Held login = hold("client.aspx:loginV2", "", 503, "unavailable");
        start();
        Phone.type("login_mobile", "6900000001");
        Phone.type("log_in_pass", "secret1");
        Phone.tap(Phone.string("login"));
        Phone.waitForText(Phone.string("service_unavailable"), 5000);
        login.release();
    }

    /**
     * An empty mobile gives a toast. An unknown mobile (6900000009) gives invalid_mobile_msg. A
     * known mobile shows its password in a dialog, since SMS is not the activation method here.
     */
    @Test
    public void forgottenPasswordNeedsTheMobileAndShowsTheCode() {
        start();
        Phone.tap(Phone.string("forgot_my_password"));
        Phone.tap(Phone.string("yes"));
        assertEquals(Phone.string("forgot_pass_not_empty_username"), ShadowToast.getTextOfLatestToast());

        Phone.type("login_mobile", "6900000009");
        Phone.tap(Phone.string("forgot_my_password"));
        Phone.tap(Phone.string("yes"));
        Phone.waitForText(Phone.string("invalid_mobile_msg"), 5000);
        Phone.tap(Phone.string("ok"));

        Phone.type("login_mobile", "6900000002");
        Phone.tap(Phone.string("forgot_my_password"));
        Phone.tap(Phone.string("yes"));
        Phone.waitForText(Phone.string("your_password_is", "secret2"), 5000);
    }

    @Test
    public void theLanguageFlagRestartsTheLoginScreenInTheChosenLanguage() {
        start();
        Phone.tapId("language_flag_image");
        tapRow(Phone.string("greek"));
        // Choosing Greek restarts the login screen: the wait ends only when the top LogInActivity
        // shows "Σύνδεση", and Phone.activities() then counts two.
        assertTrue(Phone.waitFor(() -> Phone.top() instanceof LogInActivity && Phone.find("Σύνδεση") != null, 3000));
        assertEquals(2, Phone.activities().size());

        Phone.type("login_mobile", "6900000001");
        Phone.tap("Ξέχασα τον κωδικό μου");
        Phone.tap("Ναι");
        Phone.waitForText("Ο κωδικός σας είναι: secret1", 5000);
        // The logged forgotV2 request proves the chosen language goes out as lang=el_GR, together
        // with sid=12.
        assertTrue(StandInServer.log.toString().contains("calltype=forgotV2&phone=6900000001&sid=12&lang=el_GR"));
    }

    @Test
    public void howItWorksShowsTheTutorialPage() {
        start();
        Phone.tap(Phone.string("how_it_works"));
        WebView page = Phone.view("presentation_web_view");
        // With no language chosen the tutorial URL carries lang=en_US. Closing it removes the
        // WebView from the screen.
        assertEquals(StandInServer.base() + "tutorial/index.aspx?lang=en_US", shadowOf(page).getLastLoadedUrl());
        Phone.tap(Phone.string("presentation_close"));
        assertNull(Phone.view("presentation_web_view"));
    }

    private static void start() {
        Phone.launch();
        assertTrue(Phone.screen(), Phone.waitFor(() -> Phone.top() instanceof LogInActivity, 10000));
    }

    /** Taps the row of a list that shows the text. */
    static void tapRow(String text) {
        // Climbs from the text's view through its parents until the parent is an AdapterView, so v
        // becomes the row's top view. The text must lie inside a list row. performItemClick runs
        // the list's item listener as a tap would, and the 50 ms run lets it act.
        View v = Phone.waitForText(text, 2000);
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int position = list.getPositionForView(v);
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
        Phone.run(50);
    }

    /**
     * Runs the app's main thread until it starts an activity; true when that is MapActivity. The
     * map screen itself is step 3's: it is not run here.
     */
    private static boolean mapStarted() {
        // Polls for up to 5 s in 20 ms steps, each step idling the main looper 20 ms.
        // peekNextStartedActivity looks at the next started intent without taking it. The first
        // intent found decides, and the result is true only when its class is MapActivity. An
        // interrupt or the time running out gives false.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (next != null) {
                return MapActivity.class.getName().equals(next.getComponent().getClassName());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
