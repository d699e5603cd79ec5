/*
 * Turns incoming GCM push messages into system notifications. onHandleIntent checks the GCM
 * message type and passes only regular messages with non-empty extras to sendNotification, then
 * releases the receiver's wake lock. sendNotification maps the "msgtype" extra to a title and
 * builds a notification with sound and expandable text. For most types it attaches a tap intent
 * that opens MapActivity and carries the original extras. While MapActivity.active is set,
 * ordinary messages are also handed straight to MapActivity.show_incoming_message.
 */
package gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.example.kostas.iqtaxi.MapActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import gr.iqs.iqtaxi_azure.R;

import java.util.Locale;

import misc.RandomNumber;

public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    public static final String MESSAGE_KEY = "message";
    public static final String MESSAGE_ID_KEY = "messageID";
    static final String TAG = "GCM";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * Accepts a message and format arguments but has an empty body, so every debug call below
     * produces no output.
     */
    private static void debug(String message, Object... inserts) {
    }

    /**
     * Static, so it can be called with any Context and a bundle of push extras. Unknown or missing
     * msgtype values post nothing.
     */
    public static void sendNotification(Context context, Bundle extras) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        boolean proceed = true;
        String push_title = "";
        String title = "";
        String message = extras.getString("message");
        String msgtype = extras.getString("msgtype");
        String taxiid = extras.getString("taxiid");
        String callid = extras.getString("callid");
        String from = extras.getString("from");

        // The "title" extra matters only for msgtype "5", where it becomes the notification title;
        // if it is absent the title is empty.
        if (extras.containsKey("title"))
            push_title = extras.getString("title");


        // Missing values become empty strings, so the equals checks and the notification text
        // below never work on null.
        if (push_title == null) {
            debug("empty push_title");
            push_title = "";
        } else
            debug("push_title " + push_title);


        if (message == null) {
            debug("empty message");
            message = "";
        } else
            debug("message " + message);

        if (msgtype == null) {
            msgtype = "";
            debug("empty msgtype");
        } else
            debug("msgtype " + msgtype);

        // Example: msgtype "3" with taxiid "12" formats the driver title with "12". With taxiid
        // null or "", the formatted result is discarded and the unknown-driver title is used
        // instead.
        if (msgtype.equals("3")) {
            title = String.format(Locale.US, context.getString(R.string.message_from_driver), taxiid);
            if (taxiid == null || taxiid.equals("")) {
                title = context.getString(R.string.message_from_unknown_driver);
            }
        } else if (msgtype.equals("2")) {
            title = context.getString(R.string.message_from_center);
        } else if (msgtype.equals("1")) {
            title = context.getString(R.string.message_from_client);
        } else if (msgtype.equals("0")) {
            title = context.getString(R.string.message_from_iqtaxi);
        } else if (msgtype.equals("4")) {
            title = context.getString(R.string.side_bar_campaigns);
        } else if (msgtype.equals("5")) {
            title = push_title;
        } else {
            // Any other msgtype, including the empty string produced from a missing one,
            // suppresses the notification entirely.
            proceed = false;
        }

        if (proceed) {
            Resources resources = context.getResources();
            Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.push);

            // The message is set both as the collapsed text and as BigTextStyle, so long texts can
            // expand. The large icon is the generic push image unless type "4" replaces it below.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.iq_white).setContentTitle(title).setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentText(message).setLargeIcon(bitmap);

            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(alarmSound);

            // Campaign pushes swap in the campaigns icon and mark the tap intent with type
            // "campaigns_list". The two branches differ only in their intent flags.
            if (msgtype.equals("4")) {
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.side_bar_campaigns);
                mBuilder.setLargeIcon(bitmap);

                if (MapActivity.active) {
                    Intent open_map_intent = new Intent(context, MapActivity.class);
                    // With the map screen already running, SINGLE_TOP reuses the top instance
                    // instead of stacking a new one. The inactive branch adds REORDER_TO_FRONT to
                    // also bring an existing instance forward from deeper in the task.
                    open_map_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    open_map_intent.setAction(Intent.ACTION_MAIN);
                    open_map_intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    open_map_intent.putExtra("push_extras", extras);
                    open_map_intent.setType("campaigns_list");
                    // Request code 0 with the same component, action, category and type makes
                    // Android treat repeated calls as one PendingIntent, and FLAG_UPDATE_CURRENT
                    // overwrites its extras with those of the newest push.
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open_map_intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(contentIntent);
                    // Each notify uses an id from RandomNumber.RandomInt(1, 1000) rather than
                    // NOTIFICATION_ID. A push with a different id is shown beside earlier ones
                    // instead of replacing them.
                    mNotificationManager.notify(RandomNumber.RandomInt(1, 1000), mBuilder.build());
                } else {
                    Intent open_map_intent = new Intent(context, MapActivity.class);
                    open_map_intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    open_map_intent.setAction(Intent.ACTION_MAIN);
                    open_map_intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    open_map_intent.putExtra("push_extras", extras);
                    open_map_intent.setType("campaigns_list");
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open_map_intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(contentIntent);
                    mNotificationManager.notify(RandomNumber.RandomInt(1, 1000), mBuilder.build());
                }
            } else if (msgtype.equals("5")) {
                // Type "5" is posted without a content intent, so tapping it opens no screen.
                mNotificationManager.notify(RandomNumber.RandomInt(1, 1000), mBuilder.build());
            } else {
                if (MapActivity.active) {
                    Log.i(TAG, message);
                    // When the map is active, types "0" to "3" are also shown in the app at once,
                    // besides the notification. Their tap intent is typed "push_notification".
                    MapActivity.show_incoming_message(MapActivity.activity, extras);
                    Intent open_map_intent = new Intent(context, MapActivity.class);
                    open_map_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    open_map_intent.setAction(Intent.ACTION_MAIN);
                    open_map_intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    open_map_intent.putExtra("push_extras", extras);
                    open_map_intent.setType("push_notification");
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open_map_intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(contentIntent);
                    mNotificationManager.notify(RandomNumber.RandomInt(1, 1000), mBuilder.build());
                } else {
                    Intent open_map_intent = new Intent(context, MapActivity.class);
                    open_map_intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    open_map_intent.setAction(Intent.ACTION_MAIN);
                    open_map_intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    open_map_intent.putExtra("push_extras", extras);
                    open_map_intent.setType("push_notification");
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open_map_intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(contentIntent);
                    mNotificationManager.notify(RandomNumber.RandomInt(1, 1000), mBuilder.build());
                }
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.

        String messageType = gcm.getMessageType(intent);

        // Empty extras skip all handling. Among the known types, errors and deletions are only
        // logged, and only MESSAGE_TYPE_MESSAGE builds a notification.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.i(TAG, "Received error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.i(TAG, "Received deleted: " + extras.toString());

                // If it's a regular GCM message, post a notification of it.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                sendNotification(getApplicationContext(), extras);
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
