package com.example.kostas.iqtaxi;

import Adapters.CountryAdapter;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import definitions.CountrySelected;

import java.util.ArrayList;

import objects.Country;

/**
 * <h1>Register Country Fragment</h1>
 * <p/>
 * It includes a list with all countries and whenever
 * we tap on a country it is selected.
 *
 */
public class RegisterCountryFragment extends Fragment {

    /**
     * The activity that this fragment was added
     */
    LogInActivity activity;

    /**
     * The list which contains countries
     */
    ListView country_list;

    /**
     * An instance for country adapter to handle views
     */
    CountryAdapter country_adapter;

    /**
     * A singleton that saves the information about the country selected
     */
    CountrySelected country_selected;

    /**
     * Inflate all views into this fragment
     * and initializes the main elements.
     * <br/>
     * We also create and add into views
     * the list that keeps all the countries.
     *
     * @param inflater the inflater to inflate the view into fragment
     * @param container     the parent view that attached on the fragment
     * @param savedInstanceState   the state of the fragment. It is used when we rotate the screen
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = (LogInActivity) getActivity();
        View rootView = inflater.inflate(R.layout.fragment_register_country, container, false);

        country_list = (ListView)rootView.findViewById(R.id.register_country_list);
        final ArrayList countries = Country.fetchCountries(getActivity(), 1);

        country_adapter = new CountryAdapter(getActivity(), R.layout.register_country_row, countries, 1);

        country_list.setAdapter(country_adapter);
        country_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // save the active state into a singleton
                Country country = (Country) countries.get(position);

                country_selected.setCountry_selected(true);

                country_selected.setCountry_index(position);
                country_selected.setCountry_phone(country.getPhone());
                country_selected.setCountry_name(country.getName());
                country_selected.setCountry_iso2(country.getIso2());
                Log.i("IQTaxi", "Country Selected");
                // go back to previous fragment
                activity.previous_fragment();

            }
        });

        Button cancel_button = (Button)rootView.findViewById(R.id.register_country_cancel_button);

        /**
         * Whenever we tap on cancel button then
         * it goes to previous fragment
         */
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("IQTaxi", "Click Cancel Register Flag");

                activity.previous_fragment();

            }
        });



        return rootView;
    }

}
