package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.example.kostas.iqtaxi.MapActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import phone.Phone;
import standin.Campaigns;
import standin.Messages;
import standin.Push;
import standin.StandInServer;

/** Step 5: messages with drivers (J13) and push notifications (J39). */
public class MessagesTest extends AppTest {

    /** Places a call, waits for its taxi and writes to the driver from the taxi's row. */
    private static void writeToComingTaxi(String text) {
        CallTest.openCallForm();
        Phone.tapId("callTaxiConfirmButton");
        Phone.waitForText("Taxi: 125 IZH-1250 Sedan", 3000);
        Phone.tapId("call_res_row_msg");
        Phone.tap(Phone.string("send_message"));
        field(Phone.waitForText(Phone.string("map_message_to_taxi", "125"), 2000).getRootView()).setText(text);
        Phone.tap(Phone.string("map_send"));
    }

    /** The driver's answer, once the stand-in's driver has written it. */
    private static String answer() {
        assertTrue(Phone.waitFor(() -> !Messages.toUsers.isEmpty(), 5000));
        return Messages.toUsers.get(0).optString("message");
    }

    static EditText field(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = field(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** J13: a message to the coming taxi reaches its driver, whose answer shows on the map and is marked read. */
    @Test
    public void driverAnswersAMessageOnTheOpenMap() throws Exception {
        writeToComingTaxi("I am at the kiosk");
        assertTrue(Phone.waitFor(() -> Phone.string("message_sent").equals(ShadowToast.getTextOfLatestToast()), 3000));
        JSONObject sent = Messages.toDrivers.get(0);
        assertEquals("I am at the kiosk", sent.getString("message"));
        assertEquals("125", sent.getString("taxiid"));

        Phone.waitForText(answer(), 2000);
        assertTrue(Phone.waitFor(() -> Messages.toUsers.get(0).optBoolean("read"), 3000));
        assertTrue(StandInServer.log.toString().contains("calltype=driver_msg_get"));
    }

    /** J39: in the background a push posts a notification that opens the map showing it; unknown types post nothing. */
    @Test
    public void pushInTheBackgroundOpensTheMapFromItsNotification() {
        writeToComingTaxi("Please hurry");
        Phone.home();
        Map<String, String> unknown = new HashMap<>();
        unknown.put("message", "From a newer server");
        unknown.put("msgtype", "9");
        Push.send(pref("gcm_id"), unknown);
        String title = Phone.string("message_from_driver", "125");
        assertTrue(Phone.waitFor(() -> Phone.notification(title) != null, 5000));
        assertEquals(answer(), text(Phone.notification(title)));
        assertTrue(Phone.notifications().stream().noneMatch(n -> text(n).equals("From a newer server")));

        Phone.tap(Phone.notification(title));
        assertTrue(Phone.screen(), Phone.top() instanceof MapActivity && MapActivity.active);
        Phone.waitForText(answer(), 2000);
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** J39: a campaign's push opens the campaigns list. */
    @Test
    public void campaignPushOpensTheCampaignsList() {
        loginToMap();
        Phone.home();
        assertTrue(Campaigns.announce(1));
        assertTrue(Phone.waitFor(() -> Phone.notification(Phone.string("side_bar_campaigns")) != null, 3000));
        Phone.tap(Phone.notification(Phone.string("side_bar_campaigns")));
        Phone.waitForText("Coffee on us", 4000);
    }
}
