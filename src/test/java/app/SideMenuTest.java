/*
 * Checks that each entry of the side menu and of the drawer's header, tapped from the open menu,
 * brings up the screen class paired with it, and that the app then returns to the menu, before the
 * home strip closes the drawer. shows finds a screen in three places, in order: the top activity;
 * the fragment in the side menu container of a MapActivity; and a DialogFragment among that
 * activity's fragments whose dialog is showing. menuShown adds that Phone.windows() holds a single
 * entry and the logout button view exists. The test walks its table entry by entry, and each entry
 * must end back at the menu before the next tap.
 */
package app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.example.kostas.iqtaxi.AccountFragment;
import com.example.kostas.iqtaxi.ApplicationInfoDialogFragment;
import com.example.kostas.iqtaxi.AppointmentsFragment;
import com.example.kostas.iqtaxi.CallsActivity;
import com.example.kostas.iqtaxi.CampaignsListDialogFragment;
import com.example.kostas.iqtaxi.CitiesListDialogFragment;
import com.example.kostas.iqtaxi.ContactUsFragment;
import com.example.kostas.iqtaxi.DriversActivity;
import com.example.kostas.iqtaxi.FavoritesFragment;
import com.example.kostas.iqtaxi.MapActivity;
import com.example.kostas.iqtaxi.PresentationDialogFragment;
import com.example.kostas.iqtaxi.SettingsFragment;
import com.example.kostas.iqtaxi.ShareInviteDialogFragment;
import com.example.kostas.iqtaxi.SideMenuFragment;

import org.junit.Test;

import gr.iqs.iqtaxi_azure.R;
import phone.Phone;

public class SideMenuTest extends AppTest {

    /** The screen the user sees: the top activity, a section of the menu, or a dialog on top. */
    private static boolean shows(Class<?> screen) {
        Activity top = Phone.top();
        if (screen.isInstance(top)) {
            return true;
        }
        // Sections and dialogs are only looked for inside a MapActivity, so any other top activity
        // that is not the screen itself gives false.
        if (!(top instanceof MapActivity)) {
            return false;
        }
        if (screen.isInstance(top.getFragmentManager().findFragmentById(R.id.side_bar_menu_container))) {
            return true;
        }
        for (Fragment f : top.getFragmentManager().getFragments()) {
            // The dialog checks keep a dialog fragment that is still added but has no dialog, or a
            // hidden one, from counting as shown.
            if (screen.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static boolean menuShown() {
        // A single window means no dialog or alert is left over the map, and the logout button
        // shows that the menu's view is in place.
        return Phone.top() instanceof MapActivity && Phone.windows().size() == 1 && shows(SideMenuFragment.class)
                && Phone.view("side_bar_logout_button") != null;
    }

    /** Every entry of the side menu and of the drawer's header opens its screen; Back returns to the menu. */
    @Test
    public void everyEntryOfTheSideMenuReachesItsScreen() {
        loginToMap();
        openSideMenu();
        Object[][] entries = {
                {"side_bar_calls", CallsActivity.class},
                {"side_bar_appointments", AppointmentsFragment.class},
                {"side_bar_favorites", FavoritesFragment.class},
                {"side_bar_contact_us", ContactUsFragment.class},
                {"side_bar_share", ShareInviteDialogFragment.class},
                {"side_bar_how_it_works", PresentationDialogFragment.class},
                {"drivers", DriversActivity.class},
                {"side_bar_cities", CitiesListDialogFragment.class},
                {"side_bar_campaigns", CampaignsListDialogFragment.class},
                {"drawer_account_button", AccountFragment.class},
                {"drawer_settings_button", SettingsFragment.class},
                {"drawer_about_button", ApplicationInfoDialogFragment.class},
        };
        for (Object[] entry : entries) {
            Class<?> screen = (Class<?>) entry[1];
            Phone.tapId((String) entry[0]);
            // The message carries the entry's id name and Phone.screen(), so a failure tells which
            // entry and what was on screen.
            assertTrue(entry[0] + "\n" + Phone.screen(), Phone.waitFor(() -> shows(screen), 3000));
            Phone.run(500); // the user looks at the screen while its page loads
            // alerts of a section whose page comes in a later step are answered first
            for (int i = 0; i < 4 && !menuShown(); i++) {
                // OK is tapped only when a second window is up, so a screen with no alert is left
                // by Back instead. Four tries cover, for example, an alert answered with OK and
                // then a section left with Back, which takes two passes.
                if (Phone.windows().size() > 1 && Phone.find(Phone.string("ok")) != null) {
                    Phone.tap(Phone.string("ok"));
                } else {
                    Phone.back();
                }
                // The one-second wait lets the screen settle before the loop condition is checked
                // again.
                Phone.waitFor(SideMenuTest::menuShown, 1000);
            }
            assertTrue(entry[0] + "\n" + Phone.screen(), menuShown());
        }

        // the home strip closes the drawer over the map
        DrawerLayout drawer = Phone.top().findViewById(R.id.drawer_layout);
        Phone.tapId("side_bar_home");
        // Both checks must be false, so a drawer still sliding shut does not yet count as closed.
        assertTrue(Phone.waitFor(() -> !drawer.isDrawerOpen(Gravity.START) && !drawer.isDrawerVisible(Gravity.START), 3000));
    }
}
