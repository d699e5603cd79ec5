/*
 * Shows a name-sorted list of countries in a dialog and, when one is tapped, writes the choice
 * straight into static fields and views of whichever screen opened it. The integer argument
 * who_called, read in onCreateView, decides both what Country.fetchCountries returns and which
 * branch of the click handler runs. Codes 1, 2 and 5 set a phone prefix and ISO code for register,
 * account or login telephone. Codes 3 and 4 set a language code for settings or the login screen.
 * Each branch loads a flag image from a remote URL into the caller's ImageView with Picasso, then
 * print_and_dismiss either closes the dialog or, for login language, saves the language and
 * restarts the activity.
 */
package com.example.kostas.iqtaxi;

import Adapters.CountryAdapter;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.squareup.picasso.Picasso;

import definitions.CountrySelected;
import definitions.UserProfileHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import objects.Country;

// Settings, Account, RegisterDialogFragment, LogInFragment
public class ChooseCountryDialogFragment extends DialogFragment {

    CountrySelected country_selected;
    /**
     * Caller code from the "who_called" argument; set in onCreateView and read by the click
     * handler and print_and_dismiss, so neither may run before onCreateView.
     */
    private Integer who_called;


    /**
     * Raw list of Country objects, kept as a field because the click handler indexes into it by
     * position, which lines up with the rows only because the adapter is built from this same list
     * after sorting.
     */
    ArrayList countries;
    /**
     * Language code picked in login mode (4); reset on every onCreateView and saved to preferences
     * by print_and_dismiss.
     */
    private String lang_iso_for_login;

    @Override
    public void onStart() {
        super.onStart();
    }

    public ChooseCountryDialogFragment() {
        // Required empty public constructor
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // getArguments() is null when no Bundle was set, so the caller must set arguments before
        // showing; a missing key yields 0, which matches no click branch, so a tap then only
        // dismisses.
        who_called = getArguments().getInt("who_called",0); // 1: Register Dialogue, 2: Account
        lang_iso_for_login="";

        View rootView = inflater.inflate(R.layout.fragment_choose_country_dialog, container, false);

        ListView country_list = (ListView) rootView.findViewById(R.id.account_country_list);


        // who_called is passed on so both the fetched list and the adapter below can differ per
        // caller.
        countries = Country.fetchCountries(getActivity(),who_called);

        // Sorts in place with String.compareTo, which is case-sensitive: uppercase letters come
        // before lowercase, so "Zambia" sorts ahead of "albania".
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country c1, Country c2) {
                return c1.getName().compareTo(c2.getName());
            }
        });

        CountryAdapter country_adapter = new CountryAdapter(getActivity(), R.layout.register_country_row, countries,who_called);
        country_list.setAdapter(country_adapter);

        country_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The raw ArrayList needs this cast; position indexes the sorted list.
                Country country = (Country) countries.get(position);

                // Writes directly into static members of the opening fragment, so that fragment's
                // prefix view and flag ImageView must already exist when the tap happens.
                if (who_called == 2) {
                    AccountFragment.country_iso = country.getIso2();
                    AccountFragment.account_country_prefix.setText(country.getPhone());

                    String download_url = String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", country.getIso2().toLowerCase());
                    // The flag URL uses the ISO code exactly as getIso2 returns it, e.g. "GR" ends
                    // the path in "/flag/GR.png"; Picasso fetches it asynchronously and sets the
                    // image when it arrives.
                    String flag_url = "http://www.geognos.com/api/en/countries/flag/" + country.getIso2() + ".png";
                    Log.i("Flag: ", flag_url);
                    // load image from remote url
                    Picasso.with(getActivity()).load(flag_url).into(AccountFragment.flag_image);
                } else if (who_called == 1) { // register
                    RegisterDialogFragment.country_iso = country.getIso2();
                    RegisterDialogFragment.number_prefix.setText(country.getPhone());

                    String download_url = String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", country.getIso2().toLowerCase());
                    String flag_url = "http://www.geognos.com/api/en/countries/flag/" + country.getIso2() + ".png";

                    Log.i("Flag: ", flag_url);
                    // load image from remote url
                    Picasso.with(getActivity()).load(flag_url).into(RegisterDialogFragment.flag_image);

                    // reset referrer when country changes
                    RegisterDialogFragment.refID = null;
                    // refName and the visible label take the same resource string, so the stored
                    // value and the screen stay in step.
                    RegisterDialogFragment.refName = getResources().getString(R.string.how_did_you_find_us);
                    RegisterDialogFragment.account_referred.setText(getResources().getString(R.string.how_did_you_find_us));

                } else if (who_called == 3) { // Settings
                    // Set before the switch, so it stays true even for a country with no matching
                    // case, in which case language_iso keeps its previous value.
                    SettingsFragment.changed_language = true;

                    String country_iso = country.getIso2();
                    // Only the nine ISO codes below map to a language, and matching is on the
                    // lowercased code, so "GR" and "gr" both pick Greek.
                    switch (country_iso.toLowerCase()) {
                        case "us":
                            SettingsFragment.language_iso =  getResources().getString(R.string.english_us_lang_iso);
                            break;
                        case "gb":
                            SettingsFragment.language_iso =  getResources().getString(R.string.english_lang_iso);
                            break;
                        case "gr":
                            SettingsFragment.language_iso =  getResources().getString(R.string.greek_lang_iso);
                            break;
                        case "ro":
                            SettingsFragment.language_iso =  getResources().getString(R.string.romanian_lang_iso);
                            break;
                        case "de":
                            SettingsFragment.language_iso =  getResources().getString(R.string.german_lang_iso);
                            break;
                        case "es":
                            SettingsFragment.language_iso =  getResources().getString(R.string.spanish_lang_iso);
                            break;
                        case "tr":
                            SettingsFragment.language_iso =  getResources().getString(R.string.turkish_lang_iso);
                            break;
                        case "sa":
                            SettingsFragment.language_iso =  getResources().getString(R.string.arab_lang_iso);
                            break;
                        case "bg":
                            SettingsFragment.language_iso =  getResources().getString(R.string.bulgarian_lang_iso);
                            break;
                    }
                    String download_url = String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", country_iso.toLowerCase());
                    String flag_url = "http://www.geognos.com/api/en/countries/flag/" + country_iso + ".png";

                    Log.i("Debug: ", flag_url);
                    // load image from remote url
                    Picasso.with(getActivity()).load(flag_url).into(SettingsFragment.flag_image);

                }else if (who_called == 4) { // Login

                    String country_iso = country.getIso2();
                    // Same mapping as settings mode but into lang_iso_for_login; an unmatched code
                    // leaves the value assigned in onCreateView.
                    switch (country_iso.toLowerCase()) {
                        case "us":
                            lang_iso_for_login =  getResources().getString(R.string.english_us_lang_iso);
                            break;
                        case "gb":
                            lang_iso_for_login =  getResources().getString(R.string.english_lang_iso);
                            break;
                        case "gr":
                            lang_iso_for_login =  getResources().getString(R.string.greek_lang_iso);
                            break;
                        case "ro":
                            lang_iso_for_login =  getResources().getString(R.string.romanian_lang_iso);
                            break;
                        case "de":
                            lang_iso_for_login =  getResources().getString(R.string.german_lang_iso);
                            break;
                        case "es":
                            lang_iso_for_login =  getResources().getString(R.string.spanish_lang_iso);
                            break;
                        case "tr":
                            lang_iso_for_login =  getResources().getString(R.string.turkish_lang_iso);
                            break;
                        case "sa":
                            lang_iso_for_login =  getResources().getString(R.string.arab_lang_iso);
                            break;
                        case "bg":
                            lang_iso_for_login =  getResources().getString(R.string.bulgarian_lang_iso);
                            break;
                    }
                    String download_url = String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", country_iso.toLowerCase());
                    String flag_url = "http://www.geognos.com/api/en/countries/flag/" + country_iso + ".png";

                    Log.i("Debug", flag_url);
                    Picasso.with(getActivity()).load(flag_url).into(LogInFragment.language_flag_image);

                }else if (who_called == 5) { // telephone from inside Login
                    // Unlike modes 3 and 4, this writes the phone prefix and ISO code rather than
                    // a language.
                    LogInFragment.telephone_iso = country.getIso2();
                    LogInFragment.telephone_prefix.setText(country.getPhone());

                    String download_url = String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", country.getIso2().toLowerCase());
                    String flag_url = "http://www.geognos.com/api/en/countries/flag/" + country.getIso2() + ".png";

                    Log.i("Debug", flag_url);
                    // load image from remote url
                    Picasso.with(getActivity()).load(flag_url).into(LogInFragment.telephone_flag);

                }

                // Runs after every tap, including when who_called matched no branch.
                print_and_dismiss();
            }
        });


        // Cancel closes the dialog without touching any caller state.
        Button cancel_button = (Button) rootView.findViewById(R.id.call_taxi_cancel);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });


        return rootView;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sets the enter and exit animation style on the dialog window before it is shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;
        return dialog;
    }


    public void print_and_dismiss() {
        Log.i("IQTaxi", "Country Selected");

        // Login language: the code is saved first so the relaunched activity can read it, then the
        // activity is finished and started again with its own Intent; the dialog goes away with
        // the finished activity rather than by dismiss.
        if (who_called == 4) { // if from Login Fragment language selection
            UserProfileHandler.save_user_language(getActivity(),lang_iso_for_login);//save on preferences
            Intent intent = getActivity().getIntent();
            getActivity().finish();
            startActivity(intent);
        }
        else{
            this.getDialog().dismiss();
        }
    }



}
