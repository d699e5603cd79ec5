package app;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.webkit.WebView;

import com.example.kostas.iqtaxi.LogInActivity;
import com.example.kostas.iqtaxi.MapActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import phone.Phone;
import phone.StandInMap;
import standin.StandInServer;

/** Every test starts on a fresh phone with the stand-in server at its data file's state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void bootPhone() {
        Phone.boot();
    }

    @After
    public void powerOff() {
        Phone.powerOff();
    }

    static String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, "");
    }

    /**
     * Taps the app's icon, logs in as the seeded user Maria (6900000001 / secret1) on the login
     * screen and waits for the map showing the stand-in's taxis around her.
     */
    static MapActivity loginToMap() {
        Phone.launch();
        assertTrue(Phone.screen(), Phone.waitFor(() -> Phone.top() instanceof LogInActivity && Phone.view("log_in_button") != null, 10000));
        Phone.type("login_mobile", "6900000001");
        Phone.type("log_in_pass", "secret1");
        Phone.tapId("log_in_button");
        assertTrue(Phone.screen(), Phone.waitFor(() -> Phone.top() instanceof MapActivity && StandInMap.onScreen() != null
                && !StandInMap.onScreen().markers().isEmpty(), 15000));
        return (MapActivity) Phone.top();
    }

    /**
     * The stand-in's page at this route key answers status and text; a request whose path holds
     * heldPath waits first until release(), as a slow server does.
     */
    static Held hold(String route, String heldPath, int status, String text) {
        Held held = new Held();
        StandInServer.route(route, r -> {
            if (r.path.contains(heldPath)) {
                held.asked.countDown();
                held.gate.await(20, TimeUnit.SECONDS);
            }
            r.status(status, "text/plain", text);
        });
        return held;
    }

    static final class Held {
        final CountDownLatch asked = new CountDownLatch(1), gate = new CountDownLatch(1);

        void waitAsked() {
            assertTrue(Phone.screen(), Phone.waitFor(() -> asked.getCount() == 0, 5000));
        }

        /** Lets the waiting request answer, and the phone take the answer. */
        void release() {
            gate.countDown();
            Phone.run(800);
        }
    }

    /** Volley's network threads running now. */
    static long volleyThreads() {
        Phone.run(300);
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof com.android.volley.NetworkDispatcher && t.isAlive()).count();
    }

    /** Opens the side menu with the map's menu button and waits until it is open. */
    static void openSideMenu() {
        Phone.tapId("map_menu_button");
        DrawerLayout drawer = Phone.top().findViewById(gr.iqs.iqtaxi_azure.R.id.drawer_layout);
        assertTrue(Phone.screen(), Phone.waitFor(() -> drawer.isDrawerOpen(Gravity.START), 3000));
    }

    /** The HTML a WebView shows for the data it was given (a data url ends at its first "#"). */
    static String shown(String webViewId) {
        ShadowWebView web = shadowOf((WebView) Phone.view(webViewId));
        if (web.getLastLoadDataWithBaseURL() != null) {
            return web.getLastLoadDataWithBaseURL().data;
        }
        return Uri.decode(web.getLastLoadData().data.split("#")[0]);
    }
}
