package Adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import gr.iqs.iqtaxi_azure.R;

import java.util.ArrayList;

import objects.City;

/**
 * Adapter for picking a city (the SMS call's prefecture): the rows of CitiesAdapter with the
 * city's name only.
 */
public class CityPickerAdapter extends CitiesAdapter {

    public CityPickerAdapter(Activity context, int resource, ArrayList<City> cities) {
        super(context, resource, cities);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        row.findViewById(R.id.city_row_contact).setVisibility(View.GONE);
        row.findViewById(R.id.city_row_offers).setVisibility(View.GONE);
        return row;
    }
}
