package Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import gr.iqs.iqtaxi_azure.R;

import java.util.ArrayList;

import objects.City;

/**
 * Adapter for picking a city (the SMS call's prefecture): each row shows the city's name only.
 */
public class CityPickerAdapter extends ArrayAdapter<City> {

    private ArrayList<City> cities;
    private int resource;

    public CityPickerAdapter(Activity context, int resource, ArrayList<City> cities) {
        super(context, resource, cities);
        this.cities = cities;
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.city_row_name);
        name.setText(cities.get(position).getName());
        convertView.findViewById(R.id.city_row_contact).setVisibility(View.GONE);
        convertView.findViewById(R.id.city_row_offers).setVisibility(View.GONE);
        return convertView;
    }
}
