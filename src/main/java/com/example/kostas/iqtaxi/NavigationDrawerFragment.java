package com.example.kostas.iqtaxi;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import definitions.UserProfileHandler;

/**
 * The side drawer of MapActivity (a fragment tag with id navigation_drawer). Its header shows the
 * user (tap: AccountFragment), Settings and About, then the home/back strip and the section strip
 * that SideMenuFragment drives through the static views, then side_bar_menu_container, where
 * SideMenuFragment lives under the tag "side_menu_fragment" in the activity's FragmentManager.
 * It also lends its LocalBroadcastManager to the map wrappers and the side sections.
 */
public class NavigationDrawerFragment extends Fragment implements SideMenuFragment.OnShowingInfoListener {

    /**
     * Header strip with the open section's icon and title; hidden while the menu itself shows.
     */
    public static View side_bar_information_tab;
    /**
     * Header button: "home" closes the drawer, "back" returns from a section to the menu.
     */
    public static View side_bar_home;

    private static NavigationDrawerFragment mInstance;
    /**
     * Application context, kept so that registerReceiver and unregisterReceiver work before
     * onAttach and after onDetach (sections unregister in their onDestroy, after this fragment may
     * have been detached).
     */
    private static Context app_context;
    private static DrawerLayout drawer_layout;

    private View drawer_header;
    private ImageView home_image;
    private TextView home_text;
    private TextView user_name_text;
    private TextView user_phone_text;
    private TextView account_text;
    private TextView settings_text;
    private TextView about_text;

    public NavigationDrawerFragment() {
        mInstance = this;
    }

    public static NavigationDrawerFragment getInstance() {
        return mInstance;
    }

    /**
     * Called by MapActivity before its layout is inflated.
     */
    public static void setContext(Context context) {
        app_context = context.getApplicationContext();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mInstance = this;
        app_context = activity.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        // SideMenuFragment reads these two in its onCreateView, so they are set before it is added.
        side_bar_information_tab = rootView.findViewById(R.id.side_bar_information_tab);
        side_bar_home = rootView.findViewById(R.id.side_bar_home);
        side_bar_information_tab.setVisibility(View.GONE);

        drawer_header = rootView.findViewById(R.id.drawer_header);
        home_image = (ImageView) rootView.findViewById(R.id.side_bar_home_image);
        home_text = (TextView) rootView.findViewById(R.id.side_bar_home_text);
        user_name_text = (TextView) rootView.findViewById(R.id.drawer_user_name);
        user_phone_text = (TextView) rootView.findViewById(R.id.drawer_user_phone);
        account_text = (TextView) rootView.findViewById(R.id.drawer_account_text);
        settings_text = (TextView) rootView.findViewById(R.id.drawer_settings_text);
        about_text = (TextView) rootView.findViewById(R.id.drawer_about_text);

        side_bar_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!back_to_menu()) {
                    close_drawer();
                }
            }
        });

        rootView.findViewById(R.id.drawer_account_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountFragment accountFragment = new AccountFragment();
                accountFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                accountFragment.show(getFragmentManager(), "account_fragment");
            }
        });

        rootView.findViewById(R.id.drawer_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown with the activity's FragmentManager: SettingsFragment looks up
                // navigation_drawer, side_menu_fragment and map_container_fragment through it.
                SettingsFragment settingsFragment = new SettingsFragment();
                settingsFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                settingsFragment.show(getFragmentManager(), "settings_fragment");
            }
        });

        rootView.findViewById(R.id.drawer_about_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A small centred dialog: it sets its own window (no title, transparent).
                ApplicationInfoDialogFragment infoDialogFragment = new ApplicationInfoDialogFragment();
                infoDialogFragment.show(getFragmentManager(), "application_info_dialog_fragment");
            }
        });

        show_user();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        drawer_layout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);

        FragmentManager fragmentManager = getFragmentManager();
        SideMenuFragment sideMenuFragment = (SideMenuFragment) fragmentManager.findFragmentByTag("side_menu_fragment");
        if (sideMenuFragment == null) {
            sideMenuFragment = new SideMenuFragment();
            fragmentManager.beginTransaction()
                    .replace(R.id.side_bar_menu_container, sideMenuFragment, "side_menu_fragment")
                    .commit();
        }
        sideMenuFragment.setOnShowingInfoListener(this);
        fragmentManager.addOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getFragmentManager() != null)
            getFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        show_user();
    }

    private void show_user() {
        if (getActivity() == null || user_name_text == null)
            return;
        String fname = UserProfileHandler.fname(getActivity());
        String sname = UserProfileHandler.sname(getActivity());
        String name = ((fname != null ? fname : "") + " " + (sname != null ? sname : "")).trim();
        user_name_text.setText(name.isEmpty() ? getString(R.string.drawer_account) : name);
        String mobile = UserProfileHandler.mobile(getActivity());
        user_phone_text.setText(mobile != null ? mobile : "");
    }

    /**
     * A section was opened (visible) or the menu is back: the user header makes room for the
     * section, and the home button turns back into "home" when the menu returns.
     */
    @Override
    public void onShowingInfo(boolean visible) {
        if (drawer_header != null) {
            drawer_header.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (!visible && home_image != null) {
            home_image.setImageResource(R.drawable.side_bar_home_icon);
            home_text.setText(R.string.side_bar_home);
        }
    }

    /**
     * Pops the open side section, if any; backStackListener then shows the menu's header again.
     *
     * @return true if a section was closed
     */
    public boolean back_to_menu() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null || fragmentManager.getBackStackEntryCount() == 0)
            return false;
        fragmentManager.popBackStack();
        return true;
    }

    /**
     * Whoever pops the last section (home/back button, Back key), the header returns to the menu.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager == null || fragmentManager.getBackStackEntryCount() > 0)
                return;
            SideMenuFragment sideMenuFragment = (SideMenuFragment) fragmentManager.findFragmentByTag("side_menu_fragment");
            if (sideMenuFragment != null) {
                sideMenuFragment.toggleInfo(false);
            } else if (side_bar_information_tab != null) {
                side_bar_information_tab.setVisibility(View.GONE);
            }
            onShowingInfo(false);
        }
    };

    /**
     * Back key of MapActivity: first leave the open section, then close the drawer.
     *
     * @return true if the key was used here
     */
    public boolean onBackPressed() {
        if (back_to_menu())
            return true;
        if (drawer_layout != null && drawer_layout.isDrawerOpen(Gravity.START)) {
            close_drawer();
            return true;
        }
        return false;
    }

    private static void close_drawer() {
        if (drawer_layout != null)
            drawer_layout.closeDrawer(Gravity.START, MapActivity.active);
    }

    /**
     * Opens the drawer when it is closed and closes it when it is open. Also called from
     * CallsActivity and from the favourites section so that the map shows; while MapActivity is
     * not in front the drawer moves without animation.
     */
    public static void change_visibility_side_bar() {
        if (drawer_layout == null)
            return;
        boolean animate = MapActivity.active;
        if (drawer_layout.isDrawerOpen(Gravity.START)) {
            drawer_layout.closeDrawer(Gravity.START, animate);
        } else {
            drawer_layout.openDrawer(Gravity.START, animate);
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(context()).registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context()).unregisterReceiver(receiver);
    }

    private Context context() {
        if (app_context == null && getActivity() != null)
            app_context = getActivity().getApplicationContext();
        return app_context;
    }

    /**
     * Re-applies the texts of the drawer's own views after a language change. SideMenuFragment
     * does the menu entries in its own change_language.
     */
    public void change_language() {
        if (home_text == null)
            return;
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0) {
            home_text.setText(R.string.back);
        } else {
            home_text.setText(R.string.side_bar_home);
        }
        account_text.setText(R.string.drawer_account);
        settings_text.setText(R.string.drawer_settings);
        about_text.setText(R.string.drawer_about);
        show_user();
    }

    /**
     * Ends the session: no auto-login next time, the map stops polling, and the login screen
     * starts in a new task, so no screen of this session stays behind it.
     */
    public void logout() {
        Context context = getActivity() != null ? getActivity() : context();
        Log.i("IQTaxi", "Logout");

        UserProfileHandler.save_autologin(context, false);

        MapContainerFragment mapContainerFragment = MapContainerFragment.getInstance();
        if (mapContainerFragment != null) {
            mapContainerFragment.stop_polling();
        }

        Intent intent = new Intent(context, LogInActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);

        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
