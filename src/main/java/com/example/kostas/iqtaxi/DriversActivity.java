/*
 * Shows a two-tab screen: tab 0 holds the favorite drivers and tab 1 the blocked drivers. Each tab
 * swaps a new fragment into fragment_container. An intent extra "position" equal to 1 opens the
 * blocked tab first, and any other value opens favorites. The back text and the back image both
 * call onBackPressed.
 */
package com.example.kostas.iqtaxi;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the favorite and blocked drivers in two tabs.
 */
public class DriversActivity extends AppCompatActivity {
    SharedPreferences shared_preferences;

    private LinearLayout container;
    Boolean can_change_tab = true;
    int position_blocked;

    TextView back;
    ImageView back_img;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drivers);
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Loaded from the default shared preferences key "canChange", defaulting to true.
        can_change_tab = shared_preferences.getBoolean("canChange", true);

        // Defaults to 0, so the favorites tab is shown when the extra is missing.
        position_blocked = getIntent().getIntExtra("position", 0);

        container = (LinearLayout)findViewById(R.id.fragment_container);
        back = (TextView)findViewById(R.id.back_txt);
        back_img = (ImageView) findViewById(R.id.backBut);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.favorite_driver_black).setText(R.string.favorites_drivers));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.blocked_black).setText(R.string.blocked));

        // The tab is selected before the listener below is registered, so no callback fires here;
        // the matching fragment is placed explicitly instead.
        if(position_blocked == 1){
            tabLayout.getTabAt(1).select();
            replaceFragment(new BlockedDrivers());
        }else{
            replaceFragment(new FavoriteDrivers());
        }

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        back_img.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            onBackPressed();

                                        }
            }
        );

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Positions follow the order of the addTab calls: 0 is favorites and 1 is blocked.
                if(tab.getPosition() == 0){
                    replaceFragment(new FavoriteDrivers());
                }
                else if(tab.getPosition() == 1){
                    replaceFragment(new BlockedDrivers());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });


    }

    /**
     * Replace removes whatever fragment is in the container. The transaction is not added to the
     * back stack, so back leaves the activity instead of returning to the previous tab.
     */
    private void replaceFragment(Fragment fragment){
        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        fragmentTransaction.commit();
    }

}
