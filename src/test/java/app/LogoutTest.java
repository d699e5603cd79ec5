/*
 * Logs in to the map, then uses the side menu's logout twice: first it declines the confirmation,
 * then it accepts it. It checks that declining changes nothing. It checks that accepting leaves
 * the login activity alone, with the map destroyed, auto-login off, the map fragment instance
 * cleared and every location listener removed.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import com.example.kostas.iqtaxi.LogInActivity;
import com.example.kostas.iqtaxi.MapActivity;
import com.example.kostas.iqtaxi.MapContainerFragment;

import definitions.UserProfileHandler;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

public class LogoutTest extends AppTest {

    /** J8: log out asks first; then the login screen alone, auto-login off, the map's work stopped. */
    @Test
    public void logoutAsksToConfirmAndLeavesOnlyTheLoginScreen() {
        MapActivity map = loginToMap();
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // A listener is required before logout, so the empty list at the end shows that logout
        // removed it and that there was something to remove.
        assertFalse(shadowOf(gps).getLocationUpdateListeners().isEmpty());

        openSideMenu();
        Phone.tapId("side_bar_logout_button");
        Phone.waitForText(Phone.string("confirm_logout"), 2000);
        Phone.tap(Phone.string("no"));
        // A dialog left open would count as a second window.
        assertEquals(1, Phone.windows().size());
        assertTrue(Phone.top() == map);

        Phone.tapId("side_bar_logout_button");
        Phone.waitForText(Phone.string("confirm_logout"), 2000);
        Phone.tap(Phone.string("yes"));
        // Phone.screen() is the failure message, so a timeout after 5000 ms reports what was on
        // screen.
        assertTrue(Phone.screen(), Phone.waitFor(() -> Phone.top() instanceof LogInActivity, 5000));
        Phone.waitForText(Phone.string("login"), 2000);
        // A single activity shows the map was finished, not just covered by the login screen.
        assertEquals(1, Phone.activities().size());
        assertTrue(map.isDestroyed());
        assertFalse(UserProfileHandler.autologin(RuntimeEnvironment.getApplication()));
        assertNull(MapContainerFragment.getInstance());
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
    }
}
