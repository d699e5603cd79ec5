package com.example.kostas.iqtaxi;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.paypal.android.sdk.payments.PayPalConfiguration;

import definitions.LanguageHandler;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.Locale;

import map.MapWrapper;

import messages.Message;
import messages.MessagesHandler;

import misc.BaseServiceHandler;
import misc.CacheStorage;
import misc.FavoritesHandler;
import misc.GeocodingUtils;
import misc.PaypalNew;

import objects.ISODate;
import objects.ReverseDate;

import tasks.CarTypeImagesHandler;

/**
 * The main screen after login: the map (MapContainerFragment, tag "map_container_fragment") with
 * the side drawer (NavigationDrawerFragment, id navigation_drawer). It initialises the
 * singletons the screens behind it use, starts PayPal, and follows the intents of the other
 * screens and of the push notifications:
 * EXIT (restart after a language or map-type change), change_to_wait=yes (repeat a saved call),
 * type "campaigns_list" and "push_notification" with the Bundle "push_extras".
 */
public class MapActivity extends Activity {

    /**
     * True while this screen is in front; push messages are then also shown live.
     */
    public static boolean active = false;
    public static Activity activity;
    /**
     * Completed and handed to PayPalService by PaypalNew.StartPaypalService.
     */
    public static PayPalConfiguration paypal_config = new PayPalConfiguration();

    private static Gson general_gson;

    /**
     * The intent still to be handled; handled in onResume, when dialogs can be shown.
     */
    private Intent pending_intent;

    /**
     * Receives the create / edit favourite-place actions the drawer and the screens above it send.
     */
    private FavoriteEditor favorite_editor;

    /**
     * Gson of the Retrofit services: dates as ISODate / ReverseDate.
     */
    public static synchronized Gson generalGson() {
        if (general_gson == null) {
            general_gson = new GsonBuilder()
                    .registerTypeAdapter(ISODate.class, new ISODate())
                    .registerTypeAdapter(ReverseDate.class, new ReverseDate())
                    .create();
        }
        return general_gson;
    }

    /**
     * Shows a push message on the map screen. Called from the push service's worker thread.
     */
    public static void show_incoming_message(Context context, final Bundle extras) {
        final Activity target = context instanceof Activity ? (Activity) context : activity;
        if (target == null || extras == null)
            return;
        target.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!target.isFinishing()) {
                    SplachActivity.receivedGCMMessage(target, extras);
                    // A driver's message shown: the driver messages are fetched and marked read.
                    if ("3".equals(extras.getString("msgtype"))) {
                        MessagesHandler.sharedInstance().getMessages(false, new BaseServiceHandler.OnResultsReadyListener<Message>() {
                            @Override
                            public void onResultsReady(Message[] items) {
                                MessagesHandler.sharedInstance().setMessagesRead(items, false, new BaseServiceHandler.OnResultsReadyListener<Message>() {
                                    @Override
                                    public void onResultsReady(Message[] items) {
                                    }
                                });
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String language = LanguageHandler.sharedInstance(this).changeAppLanguage(savedInstanceState);
        setLocale(language);

        activity = this;

        // Nothing else initialises these; the map type must be known before any map fragment.
        MapWrapper.Init(this, UserProfileHandler.user_map_type(this), ServerSettingHandler.mapBoxToken(this));
        GeocodingUtils.Init(getApplicationContext());
        CarTypeImagesHandler.Init(getApplicationContext());
        CacheStorage.InitStorage(getApplicationContext());
        // These two show progress dialogs with their context.
        FavoritesHandler.Init(this);
        MessagesHandler.Init(this);
        favorite_editor = FavoriteEditor.register(this);

        if (Boolean.TRUE.equals(ServerSettingHandler.paymentEnabled(this))) {
            PaypalNew.StartPaypalService(this, getString(R.string.app_name),
                    ServerSettingHandler.paypalVendorID(this),
                    ServerSettingHandler.paypalVendorIDLive(this),
                    Boolean.TRUE.equals(ServerSettingHandler.paypalLive(this)));
        }

        // The drawer fragment (inflated with the layout) must exist before the map fragment:
        // MapBoxMapFragmentWrapper registers its receivers through it.
        NavigationDrawerFragment.setContext(this);
        setContentView(R.layout.activity_map);

        if (getActionBar() != null)
            getActionBar().hide();

        if (getFragmentManager().findFragmentByTag("map_container_fragment") == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.map_container, new MapContainerFragment(), "map_container_fragment")
                    .commit();
        }

        if (savedInstanceState == null) {
            pending_intent = getIntent();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        pending_intent = intent;
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        activity = this;
        if (pending_intent != null) {
            Intent intent = pending_intent;
            pending_intent = null;
            handle_intent(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
    }

    private void handle_intent(Intent intent) {
        if (intent.getBooleanExtra("EXIT", false)) {
            // Restart this screen so that the new language and map type apply from the start.
            Log.i("IQTaxi", "Restarting the map");
            finish();
            startActivity(new Intent(this, MapActivity.class));
            return;
        }

        if ("yes".equals(intent.getStringExtra("change_to_wait"))) {
            MapContainerFragment mapContainerFragment = (MapContainerFragment) getFragmentManager().findFragmentByTag("map_container_fragment");
            if (mapContainerFragment != null) {
                mapContainerFragment.repeat_saved_call();
            }
        }

        Bundle push_extras = intent.getBundleExtra("push_extras");
        if (push_extras != null) {
            if ("campaigns_list".equals(intent.getType())) {
                CampaignsListDialogFragment campaigns_list_fragment = new CampaignsListDialogFragment();
                campaigns_list_fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                campaigns_list_fragment.show(getFragmentManager(), "campaigns_list_dialog_fragment");
            } else if ("push_notification".equals(intent.getType())) {
                show_incoming_message(this, push_extras);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // PaypalNew.payForCall starts PayPal from this activity, so its result arrives here.
        PaypalNew.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
        if (navigationDrawerFragment != null && navigationDrawerFragment.onBackPressed())
            return;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        favorite_editor.unregister();
        // A restarted MapActivity may already be running; its PayPal service stays.
        if (activity == this) {
            PaypalNew.onDestroy(this);
            activity = null;
        }
    }

    private void setLocale(String localeCode) {
        Log.i("IQTaxi", "set location function: " + localeCode);
        Locale locale = new Locale(localeCode);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }
}
