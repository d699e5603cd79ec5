/*
 * Shows the available regions as a list whose row text can be replaced by a language label.
 * getView lets the ArrayAdapter superclass create or reuse the row and fill it from the item's
 * toString. It then overwrites the register_country_name text. Under types 3 and 4, nine country
 * names map to translated language strings. Under other types, and for unlisted names, the raw
 * name is shown.
 */
package Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import gr.iqs.iqtaxi_azure.R;

import java.util.ArrayList;

import objects.Country;

/**
 * Custom Adapter to display a List of regions that are available.
 */
public class CountryAdapter extends ArrayAdapter<Country> {

    private ArrayList<Country> countries;
    /**
     * Types 3 and 4 use identical mappings; every other value shows the plain name.
     */
    private int type;

    public CountryAdapter(Context context, int resource, ArrayList<Country> countries, Integer type) {
        super(context, resource, countries);
        this.countries = countries;
        this.type = type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rootView = super.getView(position, convertView, parent);
        Country country_i = countries.get(position);
        // A null item, or a row without the register_country_name view, keeps whatever text the
        // superclass set.
        if (country_i != null) {
            TextView country_name = (TextView) rootView.findViewById(R.id.register_country_name);
            if (country_name != null) {
                String name = country_i.getName();
                switch (type){
                    case 3:
                        // Matching is on the lowercased name, so "Greece" and "GREECE" both give
                        // the greek string. "France" falls to the default and shows "France"
                        // unchanged.
                        switch (name.toLowerCase()){
                            case "greece" :
                                country_name.setText(getContext().getResources().getText(R.string.greek));
                                break;
                            case "united kingdom":
                                country_name.setText(getContext().getResources().getText(R.string.english));
                                break;
                            case "united states" :
                                country_name.setText(getContext().getResources().getText(R.string.englishUS));
                                break;
                            case "germany" :
                                country_name.setText(getContext().getResources().getText(R.string.german));
                                break;
                            case "spain" :
                                country_name.setText(getContext().getResources().getText(R.string.spanish));
                                break;
                            case "turkey" :
                                country_name.setText(getContext().getResources().getText(R.string.turkish));
                                break;
                            case "bulgaria" :
                                country_name.setText(getContext().getResources().getText(R.string.bulgarian));
                                break;
                            case "saudi arabia" :
                                country_name.setText(getContext().getResources().getText(R.string.arabian));
                                break;
                            case "romania" :
                                country_name.setText(getContext().getResources().getText(R.string.romanian));
                                break;
                            default:
                                country_name.setText(name);
                                break;
                        }
                        break;
                    // Same table as case 3; a change to one mapping has to be made in both.
                    case 4:
                        switch (name.toLowerCase()){
                            case "greece" :
                                country_name.setText(getContext().getResources().getText(R.string.greek));
                                break;
                            case "united kingdom":
                                country_name.setText(getContext().getResources().getText(R.string.english));
                                break;
                            case "united states" :
                                country_name.setText(getContext().getResources().getText(R.string.englishUS));
                                break;
                            case "germany" :
                                country_name.setText(getContext().getResources().getText(R.string.german));
                                break;
                            case "spain" :
                                country_name.setText(getContext().getResources().getText(R.string.spanish));
                                break;
                            case "turkey" :
                                country_name.setText(getContext().getResources().getText(R.string.turkish));
                                break;
                            case "bulgaria" :
                                country_name.setText(getContext().getResources().getText(R.string.bulgarian));
                                break;
                            case "saudi arabia" :
                                country_name.setText(getContext().getResources().getText(R.string.arabian));
                                break;
                            case "romania" :
                                country_name.setText(getContext().getResources().getText(R.string.romanian));
                                break;
                            default:
                                country_name.setText(name);
                                break;
                        }
                        break;
                    // Unmatched type codes skip the mapping entirely, so even "Greece" shows its
                    // raw name.
                    default:
                        country_name.setText(name);
                        break;
                }

            }
        }
        // The returned view is the superclass's row, reused when convertView was given, with only
        // the name text replaced.
        return rootView;

    }

}
