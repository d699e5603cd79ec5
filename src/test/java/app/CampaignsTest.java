/*
 * Tests the share and invite screens and the campaigns list through the Phone helper. It checks
 * the intents the app hands to other apps and what the server's Campaigns store records.
 * openCampaigns reaches the list from the side menu. campaignsShown reads the list's adapter
 * rather than the screen, so rows scrolled out of view still count. openCampaignMenu scrolls to a
 * campaign by its index in that list, then opens its page and its menu. The user starts with 120
 * points, and each claim of the 50-point campaign spends 50, so the total shown goes 120, 70, 20.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.location.Address;
import android.webkit.WebView;
import android.widget.ListView;

import com.example.kostas.iqtaxi.MapActivity;
import com.example.kostas.iqtaxi.MapContainerFragment;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import objects.Campaign;
import phone.Phone;
import standin.Campaigns;
import standin.StandInServer;

/** J37 share and invite, J38 campaigns. */
public class CampaignsTest extends AppTest {

    /**
     * Package of the app picked in the invite and share pickers; each handed-out intent must
     * target it.
     */
    private static final String SHARING_APP = "com.whatsapp";

    /** The campaigns the list shows, top first. */
    private static List<String> campaignsShown() {
        ListView list = Phone.view("campaigns_list");
        List<String> out = new ArrayList<>();
        // Reads items straight from the adapter; a list that has no adapter yet gives an empty
        // result.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.add(((Campaign) list.getAdapter().getItem(i)).getCampaignName());
        }
        return out;
    }

    /** Scrolls the campaigns list to a campaign, opens its page and its menu. */
    private static void openCampaignMenu(String name) {
        ListView list = Phone.view("campaigns_list");
        // Scrolling to the campaign's index puts its row on screen first, so the tap by name can
        // find it.
        list.setSelection(campaignsShown().indexOf(name));
        Phone.run(100);
        Phone.tap(name);
        // The page's menu button appears once the page is shown, and the wait for it lasts up to 2
        // s.
        Phone.waitFor(() -> Phone.view("menu_button") != null, 2000);
        Phone.tapId("menu_button");
    }

    private static Intent lastHandedOut() {
        // Phone.external collects the intents sent to other apps. This waits for at least one and
        // returns the newest.
        assertTrue(Phone.waitFor(() -> !Phone.external.isEmpty(), 2000));
        return Phone.external.get(Phone.external.size() - 1);
    }

    private static void openCampaigns() {
        loginToMap();
        openSideMenu();
        Phone.tapId("side_bar_campaigns");
    }

    @Test
    public void shareOffersTheShareSheetOrWithCampaignsTheInviteWithThePromoCode() throws Exception {
        // campaigns on: the invite screen with the user's code; the picked app gets the texts
        loginToMap();
        openSideMenu();
        Phone.tapId("side_bar_share");
        // The invite screen shows the user's promo code, and the intent sent to the picked app
        // carries the invite text with that code.
        Phone.waitForText(Phone.string("invite_button_code", "IQ123456"), 3000);
        Phone.tapId("InviteRelativeButton");
        Phone.waitForText(Phone.string("invite_title"), 2000);
        Phone.tap(SHARING_APP);
        Intent invite = lastHandedOut();
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals(SHARING_APP, invite.getComponent().getPackageName());
        assertEquals(Phone.string("msg_for_invite", "IQ123456"), invite.getStringExtra(Intent.EXTRA_TEXT));
        // Cancel closes the invite picker before the share button is tried, and the share then
        // sends the plain share message.
        Phone.tap(Phone.string("Cancel"));
        Phone.tapId("ShareRelativeButton");
        Phone.waitForText(Phone.string("share_title"), 2000);
        Phone.tap(SHARING_APP);
        assertEquals(Phone.string("msg_for_share"), lastHandedOut().getStringExtra(Intent.EXTRA_TEXT));

        // campaigns off: no campaigns entry, the system share sheet with the server's link
        Phone.boot();
        // After Phone.boot the server's campaignsEnabled flag is set off before logging in again,
        // so the next session runs with campaigns disabled.
        StandInServer.data().getJSONObject("ServerInfo").put("campaignsEnabled", false);
        loginToMap();
        openSideMenu();
        assertNull(Phone.view("side_bar_campaigns"));
        Phone.tap(Phone.string("side_bar_share"));
        // Without campaigns the share is wrapped in a chooser. Its inner SEND intent carries the
        // server's share link as text and the app name as subject.
        Intent chooser = lastHandedOut();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://localhost:18080/share/", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("IQTaxi", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void campaignsListShowsRankPointsAndTheCampaignsThatFitAndAClaimSpendsPoints() throws Exception {
        openCampaigns();
        Phone.waitForText(Phone.string("number_points", "120"), 5000);
        Phone.waitForText("Silver", 1000);
        // not listed: another group's, the Gold rank's, the one around Thessaloniki, the ended one;
        // the one around Athens only when the map knows the address at its centre
        MapContainerFragment map = (MapContainerFragment) Phone.top().getFragmentManager().findFragmentByTag("map_container_fragment");
        List<Address> here = map.current_address_results;
        List<String> fit = new ArrayList<>(Arrays.asList("Coffee on us", "Weekend in Santorini"));
        if (here != null && !here.isEmpty()) {
            fit.add(1, "Syntagma square discount");
        }
        assertEquals(fit, campaignsShown());

        // a campaign's page is marked visited; too few points: sorry
        openCampaignMenu("Weekend in Santorini");
        // Opening a page stores campaign_6 as YES in preferences and loads the page from the
        // server's campaigns folder.
        assertEquals("YES", pref("campaign_6"));
        assertEquals(StandInServer.base() + "campaigns/6/page.html",
                shadowOf((WebView) Phone.view("campaign_webview")).getLastLoadedUrl());
        // Apply on this campaign meets too few points and shows the sorry dialog instead of
        // sending a claim.
        Phone.tap(Phone.string("Apply_text"));
        Phone.waitForText(Phone.string("sorry_text"), 2000);
        Phone.tap(Phone.string("Cancel"));
        Phone.tapId("bar_back");

        // the first claim asks to accept the terms, is recorded and spends the points
        Phone.waitForText(Phone.string("number_points", "120"), 3000);
        // The first claim shows the terms, which must be accepted. The server then records one
        // claim with campaign id 1 and the user's mobile, and the points drop from 120 to 70.
        openCampaignMenu("Coffee on us");
        Phone.tap(Phone.string("Apply_text"));
        Phone.tap(Phone.string("agree_text"));
        Phone.waitForText(Phone.string("submitted_for_campaign_text"), 3000);
        assertEquals(1, Campaigns.claims.size());
        assertEquals(1, Campaigns.claims.get(0).getInt("campaignID"));
        assertEquals("6900000001", Campaigns.claims.get(0).getString("mobile"));
        Phone.tap(Phone.string("ok"));
        Phone.waitForText(Phone.string("number_points", "70"), 3000);

        // terms and info
        openCampaignMenu("Coffee on us");
        // The terms open in a separate web screen with the campaign's terms page. The info entry
        // then shows one participation and a cost of 50.
        Phone.tap(Phone.string("terms_conditions_title"));
        assertTrue(Phone.waitFor(() -> Phone.view("app_info_web_view") != null, 2000));
        assertEquals(StandInServer.base() + "campaigns/1/terms.html",
                shadowOf((WebView) Phone.view("app_info_web_view")).getLastLoadedUrl());
        Phone.tapId("app_information_close");
        Phone.tapId("menu_button");
        Phone.tap(Phone.string("info_text"));
        Phone.waitForText(Phone.string("participations_text", "1"), 2000);
        Phone.waitForText(Phone.string("campaign_cost_text", "50"), 1000);
    }

    @Test
    public void laterClaimsSkipTheTermsUntilThePointsRunOutAndACampaignSharesItsText() throws Exception {
        openCampaigns();
        Phone.waitForText(Phone.string("number_points", "120"), 5000);
        openCampaignMenu("Coffee on us");
        Phone.tap(Phone.string("Apply_text"));
        Phone.tap(Phone.string("agree_text"));
        Phone.waitForText(Phone.string("THANKS"), 3000);
        Phone.tap(Phone.string("ok"));
        Phone.waitForText(Phone.string("number_points", "70"), 3000);

        // the second claim goes without the terms
        openCampaignMenu("Coffee on us");
        // The second claim skips the terms and spends another 50, leaving 20. The server's
        // points_used for the user reads 130.
        Phone.tap(Phone.string("Apply_text"));
        Phone.waitForText(Phone.string("THANKS"), 3000);
        Phone.tap(Phone.string("ok"));
        Phone.waitForText(Phone.string("number_points", "20"), 3000);
        assertEquals(130, Campaigns.pointsOf("6900000001").getInt("points_used"));

        // 20 points left of a 50-point campaign: sorry, nothing sent
        openCampaignMenu("Coffee on us");
        // 20 points are less than the cost of 50, so the third Apply only shows sorry and the
        // claim count stays at 2.
        Phone.tap(Phone.string("Apply_text"));
        Phone.waitForText(Phone.string("sorry_text"), 2000);
        Phone.tap(Phone.string("Cancel"));
        assertEquals(2, Campaigns.claims.size());

        // the campaign's share hands its own text to the picked app
        Phone.tapId("menu_button");
        // The campaign menu's share entry sends the campaign's own text, not the app's general
        // share message.
        Phone.tap(Phone.string("share_first"));
        Phone.tap(SHARING_APP);
        assertEquals("Free coffee with every IQTaxi ride!", lastHandedOut().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** J38: with no rank the list shows no points and the campaigns that target no rank. */
    @Test
    public void withNoRankTheListShowsNoPointsAndTheCampaignsForAnyRank() {
        // Clearing the server's ranks leaves the user without a rank, so the points read 0 and the
        // Gold-rank campaign is hidden.
        Campaigns.ranks.clear();
        openCampaigns();
        Phone.waitForText(Phone.string("number_points", "0"), 5000);
        assertTrue(Phone.waitFor(() -> campaignsShown().contains("Coffee on us"), 3000));
        assertFalse(campaignsShown().contains("Gold members lounge"));
        // a page opened with the placeholder rank is saved as the phone saves a screen it leaves
        Phone.tap("Coffee on us");
        assertTrue(Phone.waitFor(() -> Phone.view("menu_button") != null, 2000));
        // Saves the page's state and writes it to a Parcel, as the system does when a screen is
        // left. writeBundle throws if a value in the Bundle cannot be parcelled.
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(Phone.top(), state);
        Parcel.obtain().writeBundle(state);
    }

    /** J38: the menu opened again and again; replies after the user closed the page or the list. */
    @Test
    public void theMenuReopensAndRepliesAfterThePageOrTheListClosedAreDropped() {
        openCampaigns();
        Phone.waitForText(Phone.string("number_points", "120"), 5000);
        // Three open-and-close rounds may add at most 4 Volley threads over the starting count.
        long threads = volleyThreads();
        for (int i = 0; i < 3; i++) {
            openCampaignMenu("Coffee on us");
            Phone.tapId("campaign_menu_cancel");
            Phone.tapId("bar_back");
            assertTrue(Phone.waitFor(() -> campaignsShown().contains("Coffee on us"), 3000));
        }
        assertTrue(Phone.waitFor(() -> volleyThreads() <= threads + 4, 2000));

        // The claim's reply is held back as a 503 until release. waitAsked makes sure the claim
        // was sent before the page is closed.
        Held claim = hold("Campains.aspx::claim", "", 503, "unavailable");
        openCampaignMenu("Coffee on us");
        Phone.tap(Phone.string("Apply_text"));
        Phone.tap(Phone.string("agree_text"));
        claim.waitAsked();
        Held list = hold("Campains.aspx::get", "", 503, "unavailable");
        int loads = listLoads();
        // Closing the page reloads the list, whose reply is also held. The list is then left with
        // backBut before either held reply is released.
        Phone.tapId("bar_back");                              // the page closes, the list reloads
        assertTrue(Phone.waitFor(() -> listLoads() > loads, 3000));
        Phone.tapId("backBut");
        claim.release();
        list.release();
        // Once both late replies have arrived, the map must be on top with a single window, so no
        // dialog came up for a closed screen.
        assertTrue(Phone.screen(), Phone.top() instanceof MapActivity && Phone.windows().size() == 1);
    }

    private static int listLoads() {
        // Counts the list requests in the server log. The loop runs over a copy so entries added
        // meanwhile don't disturb it.
        int n = 0;
        for (String request : new ArrayList<>(StandInServer.log)) {
            n += request.contains("Campains.aspx?tp=get") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void campaignsListWithTheServerDownSaysServiceUnavailable() {
        // With Campains.aspx marked as failing, the list request fails and the screen must report
        // the service as unavailable.
        StandInServer.failing.add("Campains.aspx");
        openCampaigns();
        Phone.waitForText(Phone.string("service_unavailable"), 5000);
    }
}
