/*
 * Shows a full-screen settings dialog that loads the user's stored preferences into its widgets,
 * highlights the save button whenever one of them changes, and writes them back only when save is
 * tapped. onCreateView reads each value through UserProfileHandler, builds the map type choices
 * from a comma-separated server setting, and wires every listener. Save stores distance unit,
 * interval, map lock and driver choice, broadcasts SETTINGS_UPDATED_ACTION, then takes one of
 * three paths: confirm and restart for a new map type, apply the new locale and restart for a
 * changed language, or simply dismiss. The public static fields let other code reach the current
 * language, flag image and language-changed flag while the dialog is open.
 */
package com.example.kostas.iqtaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import definitions.LanguageHandler;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.Arrays;
import java.util.Locale;

import map.MapWrapper;

import org.apache.commons.lang3.ArrayUtils;

public class SettingsFragment  extends DialogFragment {

    private static final String TAG = "SettingsFragment";


    /**
     * Set by the distance radio listener to 1 for miles and 2 for kilometres; save reads the
     * checked radio id directly, not this value.
     */
    int distance_metrics_selected;
    /**
     * Loaded from the stored driver choice on create and overwritten from the checkbox on save
     * before being persisted.
     */
    public Boolean driverChoice_isChecked = false;
    // saved language iso
    public static String language_iso;
    // flag image for settings
    public static ImageView flag_image;
    /**
     * Reset to false on every onCreateView and read only on save, where true means the language
     * must be saved and the locale switched.
     */
    public static Boolean changed_language;
    TextView bar_title, bar_back;

    /**
     * The old and the new type.
     * We will save the new type
     * if it is different from the previous one.
     */
    private MapWrapper.MapType initialMapType, newMapType;
    /**
     * Menu buttons to handle actions.
     */
    Button save_button;

    /**
     * Both the text and the image act as a back control and simply dismiss the dialog without
     * saving anything.
     */
    TextView back;
    ImageView back_img;

    // broadcast when the settings are saved
    public static final String SETTINGS_UPDATED_ACTION = "gr.iqtaxi.client.SETTINGS_UPDATED_ACTION";
    public static final String CREATE_FAVORITE_ACTION = "gr.iqtaxi.client.CREATE_FAVORITE_ACTION";
    public static final String EDIT_FAVORITE_ACTION = "gr.iqtaxi.client.EDIT_FAVORITE_ACTION";

    public static final String FAVORITE_KEY = "favoriteKey";
    public static final String MOVE_TO_LOC = "moveToLoc";



    /**
     * Assigned in onCreateView; the values themselves are read and written through
     * UserProfileHandler.
     */
    SharedPreferences shared_preferences;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        debug("UserLang: " + UserProfileHandler.user_language(getActivity()));
        // initialize changed language to be false
        // later it will be updated if user changes it
        changed_language = false;
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());


        // Inflated with attachToRoot false because the dialog framework adds the returned view
        // itself.
        final View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        back = (TextView) rootView.findViewById(R.id.back_txt);
        back_img = (ImageView) rootView.findViewById(R.id.backBut);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        back_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


        RadioButton miles_radio = (RadioButton) rootView.findViewById(R.id.miles_radio);
        RadioButton kilometers_radio = (RadioButton) rootView.findViewById(R.id.kilometers_radio);

        // Lower-cased first so stored values such as "KMS" or "M" still match the cases below.
        String distance_units_setting = UserProfileHandler.user_distance_metric(getActivity()).toLowerCase();
        // "m" checks miles, "kms" or "k" checks kilometres; any other value leaves both unchecked,
        // which the save handler later resolves to the server default.
        switch (distance_units_setting) {
            case "m": miles_radio.setChecked(true); break;
            case "kms": kilometers_radio.setChecked(true); break;
            case "k": kilometers_radio.setChecked(true); break;
            default: Log.i("Settings Tab", "None Selected"); break;
        }

        final RadioGroup distance_radio_group = (RadioGroup) rootView.findViewById(R.id.distance_radio_group);
        distance_radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any change of unit highlights the save button to show there are unsaved changes.
                animate_button();
                switch(checkedId){
                    case R.id.miles_radio:
                        distance_metrics_selected = 1;
                        debug("MILES selected");
                        break;
                    case R.id.kilometers_radio:
                        distance_metrics_selected = 2;
                        debug("KILOMETERS selected");
                        break;
                    default:
                        debug("something very weird happened");
                }
            }
        });

        // who_called 3 tells the country dialog which screen opened it; the dialog is built once
        // per view and the same instance is shown on every flag tap.
        Bundle bundle = new Bundle();
        bundle.putInt("who_called", 3);
        final ChooseCountryDialogFragment newFragment = new ChooseCountryDialogFragment();
        newFragment.setArguments(bundle);
        newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);

        flag_image = (ImageView)rootView.findViewById(R.id.settings_country_flag);

        flag_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animate_button();
                newFragment.show(getFragmentManager(), "choose_country_dialog_fragment");
            }
        });

        // load the flag of the country of the user's language
        language_iso = UserProfileHandler.user_language(getActivity());
        Log.i("Settings","user_language: " + language_iso);

        if (language_iso != null) {
            // The greedy pattern removes everything up to and including the last underscore, so
            // "en_GB" becomes "GB"; a value with no underscore is kept whole.
            String country_iso = language_iso.replaceAll(".*_", "");
            String flag_url = "http://www.geognos.com/api/en/countries/flag/" + country_iso + ".png";
            Log.i("Flag: ", flag_url);
            // Loaded asynchronously into the shared flag_image, so the flag appears once the
            // download completes.
            PicassoTrustAll.getInstance(getActivity()).load(flag_url).into(flag_image);
        } else {
            Log.i("Settings","user_language null");
        }

        /****************************** Notify before Interval Spinner ******************************/
        final Spinner spinner = (Spinner) rootView.findViewById(R.id.app_minutes_to_notify_spinner);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.interval_minutes, R.layout.notify_before_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);

        // number of selected interval_minute_selected
        final String user_inverval_time = UserProfileHandler.user_interval_time(getActivity());
        debug("user interval_time: " + user_inverval_time);

        // The same resource array backs the spinner, so positions in the spinner match indexes in
        // this array.
        final String[] intervals_array = getResources().getStringArray(R.array.interval_minutes);

        // initialize number to show under spinner
        if (user_inverval_time != null) {
            // indexOf gives -1 when the stored interval is not one of the entries.
            int index = Arrays.asList(intervals_array).indexOf(user_inverval_time);
            // Runs before the selection listener is attached, so this initial selection does not
            // trigger the highlight by itself.
            spinner.setSelection(index, true);
        } else {
            Log.i("Settings","user_interval_time null");
        }

        // when user chooses time interval update number of selected
        // interval spinner
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // get number of interval_minute_selected from preference
                // if it is different than spinner selected item then animate button
                int index = Arrays.asList(intervals_array).indexOf(user_inverval_time);
                if (position != index) {
                    animate_button();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}

        });


        /*********************************** Lock/Unlock checkbox ****************************************/
        final CheckBox settings_lock_map_checkbox = (CheckBox) rootView.findViewById(R.id.settings_lock_map_checkbox);
        boolean mapPreferenceChecked = UserProfileHandler.user_map_touch_enabled(getActivity());
        // The checkbox mirrors the stored map touch flag and is written back unchanged unless the
        // user toggles it.
        settings_lock_map_checkbox.setChecked(mapPreferenceChecked);

        /********************************* Driver Choice checkbox ***************************************/
        final CheckBox settings_driver_choice_checkbox = (CheckBox) rootView.findViewById(R.id.driver_choice_checkbox);
        final TextView settings_drivers_text = (TextView) rootView.findViewById(R.id.driver_txt);
        // The driver choice row is hidden but still loaded and saved; INVISIBLE keeps its space in
        // the layout.
        settings_driver_choice_checkbox.setVisibility(View.INVISIBLE);
        settings_drivers_text.setVisibility(View.INVISIBLE);
        settings_drivers_text.setText(R.string.settings_drivers);
        driverChoice_isChecked = UserProfileHandler.get_driver_choice(getActivity());
        // Cleared first, then checked only when the stored choice is true, so the box always
        // reflects the stored value.
        settings_driver_choice_checkbox.setChecked(false);
        if (driverChoice_isChecked) {
            settings_driver_choice_checkbox.setChecked(true);
        }

        /*************************** Initializing Map Radio Buttons *********************************/

        RadioGroup map_type_radio_group = (RadioGroup) rootView.findViewById(R.id.map_type_radio_group);
        // Kept to decide on save whether the user picked a different map type.
        initialMapType = UserProfileHandler.user_map_type(getActivity());
        String[] mapTypes = ServerSettingHandler.mapTypes(getActivity()).split(",");
        // The group is shown only when the server offers two or more types; with one type there is
        // nothing to choose.
        map_type_radio_group.setVisibility(mapTypes.length>1?View.VISIBLE:View.GONE);

        // counter tracks the position in mapTypes so a separator is added after every entry except
        // the last.
        int counter = 0;
        for (String mapTypeString : mapTypes) {
            try {
                // valueOf throws for a name that is not a MapType constant; the catch below skips
                // that entry, while counter still advances.
                MapWrapper.MapType mapType = MapWrapper.MapType.valueOf(mapTypeString);
                RadioButton radioButton = new RadioButton(getActivity());
                radioButton.setText(mapType.getStringID());
                radioButton.setTag(mapType);
                map_type_radio_group.addView(radioButton, new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
                checkAndEnable(radioButton, mapTypes, mapType);
                // separator line between map types
                if (counter<(mapTypes.length-1)) {
                    FrameLayout frameLayout = new FrameLayout(getActivity());
                    frameLayout.setBackgroundColor(Color.BLACK);
                    // A one-pixel black line between buttons; with three valid types the group
                    // holds button, line, button, line, button.
                    map_type_radio_group.addView(frameLayout, new RelativeLayout.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, 1));
                }
            }catch (Exception e) {

            }
            ++counter;
        }


        /*********************************** Save Button ******************************************/
        save_button = (Button) rootView.findViewById(R.id.settings_save_button);

        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stops the highlight, since the pending changes are now being saved.
                save_button.clearAnimation();

                String choosen_metrics;


                switch (distance_radio_group.getCheckedRadioButtonId()) {
                    case R.id.miles_radio:
                        choosen_metrics = "m";
                        debug("MILES selected");
                        break;
                    case R.id.kilometers_radio:
                        choosen_metrics = "kms";
                        debug("KILOMETERS selected");
                        break;
                    default:
                        // Reached when neither radio is checked, for example when the stored unit
                        // matched no case above; the server's unit is saved instead.
                        choosen_metrics = ServerSettingHandler.distanceUnits(getActivity());
                        debug("something very weird happened");
                }

                if (settings_driver_choice_checkbox.isChecked()) {
                    driverChoice_isChecked = true;
                } else {
                    driverChoice_isChecked = false;
                }
                // Saved even though the checkbox is hidden, so the stored choice is kept as loaded
                // unless something toggles it.
                UserProfileHandler.save_user_driver_choice(getActivity(), driverChoice_isChecked);


                UserProfileHandler.save_user_distance_metric(getActivity(), choosen_metrics);
                // Stores the selected entry's text, the same form that indexOf looks up when the
                // dialog is next opened.
                UserProfileHandler.save_user_interval_time(getActivity(), spinner.getSelectedItem().toString());
                UserProfileHandler.save_user_map_touch_enabled(getActivity(), settings_lock_map_checkbox.isChecked());

                // Send local broadcast to update user settings.
               LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(SettingsFragment.SETTINGS_UPDATED_ACTION));


                Boolean changedMapType = true;
                // With no map type checked (the stored one is not offered), the map type stays.
                View checked_map_type = map_type_radio_group.findViewById(map_type_radio_group.getCheckedRadioButtonId());
                // The tag set on each generated button holds its MapType, so no lookup by id or
                // text is needed.
                newMapType = checked_map_type == null ? initialMapType : (MapWrapper.MapType) checked_map_type.getTag();
                if (newMapType==initialMapType) {
                    changedMapType = false;

                }
                // A map type change takes priority: in that path a changed language is not saved
                // during this tap.
                if (changedMapType) {
                    // The passed listener does nothing; saving the map type and restarting happen
                    // inside askToRestartApplication's positive button.
                    askToRestartApplication(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                } else {
                    if (changed_language) {
                        // Change language for whole app

                        // set user language to the one corresponding to chosen country
                        UserProfileHandler.save_user_language(getActivity(), language_iso);

                        // android.app.Fragment only has getContext from API 23, so older versions
                        // pass the activity instead.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            setLocale(LanguageHandler.sharedInstance(getContext()).changeAppLanguage(savedInstanceState), savedInstanceState);
                        else {
                            // setLocale applies the returned code to the resources and starts the
                            // map activity before the menus are refreshed below.
                            setLocale(LanguageHandler.sharedInstance(getActivity()).changeAppLanguage(savedInstanceState), savedInstanceState);
                        }


                        // Runs after startActivity has been called, because starting an activity
                        // does not block; the menus and map are updated and the dialog dismissed
                        // here.
                        refresh_menu_language();

                    }
                    else {
                        dismiss();
                    }
                }
            }

        });

        return rootView;
        }

    /**
     * Has an empty body, so every debug call in this class produces no output; only the Log.i
     * calls reach the log.
     */
    private void debug(String format, Object... args) {
    }

    /**
     * Checks the button only when it matches the stored type, so at most one starts checked; it is
     * shown when its enum name appears in the offered list.
     */
    private void checkAndEnable(RadioButton mapTypRadioButton, String[] mapTypes, MapWrapper.MapType mapType) {
        // for the list of possible values
        mapTypRadioButton.setChecked(initialMapType==mapType);
        mapTypRadioButton.setVisibility(!ArrayUtils.contains(mapTypes, mapType.name())?View.GONE:View.VISIBLE);
    }

    /**
     * Display a message that the map needs to be refreshed;
     * on confirmation the new map type is saved and the app restarts.
     *
     */
    private void askToRestartApplication(final DialogInterface.OnClickListener onPositiveClickListener) {
        // Cancel has no listener, so it only closes the alert: the new map type is not saved and
        // the settings dialog stays open.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Add the buttons
        builder.setTitle(getResources().getString(R.string.alert))
                .setMessage(getActivity().getString(R.string.map_needs_to_be_refreshed))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Save the new map type to preferences
                        UserProfileHandler.save_user_map_type(getActivity(), newMapType);
                        onPositiveClickListener.onClick(dialog, which);
                        restart_app();
                    }
                })
                .setNegativeButton(getActivity().getString(R.string.Cancel), null)
                // User cannot dismiss dialog by hitting outside
                .setCancelable(false).create().show();
    }

    private void restart_app() {
        // Cancel pending nearby taxi requests before restarting.
        MapContainerFragment.queue_request.cancelAll("get_near_by_taxis");

        // restart app from map activity
        Intent i = new Intent(getActivity(), MapActivity.class);
        // CLEAR_TOP brings an existing MapActivity forward and drops the activities above it;
        // NEW_TASK is added alongside it.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The EXIT flag is passed to MapActivity with the restart intent.
        i.putExtra("EXIT", true);
        startActivity(i);


    }

    /**
     * Finds the drawer by id and the side menu and map container by tag in the same fragment
     * manager, and calls into each directly.
     */
    private void refresh_menu_language() {
        // restart navigation drawer to refresh language
        NavigationDrawerFragment mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);

        SideMenuFragment sideMenuFragment = (SideMenuFragment)
                getFragmentManager().findFragmentByTag("side_menu_fragment");

        mNavigationDrawerFragment.change_language();
        sideMenuFragment.change_language();

        // update map
        MapContainerFragment mapContainerFragment = (MapContainerFragment)
                getFragmentManager().findFragmentByTag("map_container_fragment");
        // onResume is called directly so the map fragment reloads with the new language without a
        // real lifecycle change.
        mapContainerFragment.onResume();

        dismiss();

    }

    private void setLocale(String localeCode, Bundle b) {
        // Builds a Locale from the code returned by LanguageHandler and writes it into the shared
        // resource configuration, so strings loaded afterwards use the new language.
        Locale myLocale = new Locale(localeCode);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);

        // The restart makes screens already on display reload their text in the new language.
        restart_app();

    }

    /**
     * Override this to define a custom animation, for instance :
     * dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation
     * This will require a new style in styles.xml
     * Don't forget to add to  the <resources> declaration the following meta_tag.
     * <style name="dialog_up_down_animation">
     * <item name="android:windowEnterAnimation">@anim/slide_from_up</item>
     * <item name="android:windowExitAnimation">@anim/slide_to_bottom</item>
     * </style>
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sets the dialog window's enter and exit animations from the dialog_up_down_animation
        // style.
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        debug("Dismissed");
    }

    /**
     * Called by the listeners whenever a value changes; save_button is assigned by the time any of
     * them fires, because they run only after onCreateView has returned.
     */
    public void animate_button() {

        Animation highlight = AnimationUtils.loadAnimation(getActivity(), R.anim.highlight);

        save_button.startAnimation(highlight);
    }
}
