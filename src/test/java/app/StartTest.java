/*
 * Launches the app against StandInServer and Push and checks what the start screens leave behind.
 * The first test waits up to ten seconds for LogInActivity, then reads stored preferences: the
 * ServerInfo JSON, the push id and the settings URL that was used. The second test fails the eu
 * settings path so the com URL is used. After Phone.boot it fails both paths, which must leave
 * SplachActivity offering a phone call whose confirmation sends out a dial intent.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.example.kostas.iqtaxi.LogInActivity;
import com.example.kostas.iqtaxi.SplachActivity;

import org.json.JSONObject;
import org.junit.Test;

import phone.Phone;
import standin.Push;
import standin.StandInServer;

public class StartTest extends AppTest {

    @Test
    public void startStoresSettingsRegistersForPushAndReachesLogin() throws Exception {
        Phone.launch();
        assertTrue(Phone.screen(), Phone.waitFor(() -> Phone.top() instanceof LogInActivity, 10000));

        JSONObject settings = new JSONObject(pref("ServerInfo"));
        assertEquals(StandInServer.base(), settings.getString("web_server_url"));
        assertTrue(Push.registered(pref("gcm_id")));
        assertEquals("http://localhost:18080/eu/client.aspx", pref("SERVER_SETTINGS_URL_USED"));
        Phone.waitForText(Phone.string("login"), 2000);
    }

    @Test
    public void failingEuSettingsFallBackToComAndBothFailingOfferThePhoneCentre() {
        StandInServer.failing.add("eu/client.aspx");
        Phone.launch();
        assertTrue(Phone.screen(), Phone.waitFor(() -> Phone.top() instanceof LogInActivity, 10000));
        assertEquals("http://localhost:18080/com/client.aspx", pref("SERVER_SETTINGS_URL_USED"));

        Phone.boot();
        StandInServer.failing.add("eu/client.aspx");
        StandInServer.failing.add("com/client.aspx");
        Phone.launch();
        assertTrue(Phone.waitFor(() -> Phone.view("linear_alternative_call") != null, 10000));
        // With no settings from either URL the app stays on the splash screen instead of reaching
        // login.
        assertTrue(Phone.top() instanceof SplachActivity);

        Phone.tapId("linear_phone_call");
        Phone.waitForText(Phone.string("make_telephone_call", "Athens taxi centre"), 2000);
        Phone.tap(Phone.string("ok"));
        assertTrue(Phone.waitFor(() -> !Phone.external.isEmpty(), 2000));
        // The dial intent is read from the EXTRA_INTENT extra of the first external intent, the
        // way Intent.createChooser wraps its target.
        Intent dial = Phone.external.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+302101234567", dial.getData().toString());
    }
}
