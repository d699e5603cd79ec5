/*
 * Fills each row of a city list from a City, reusing a recycled row when one is given. The name is
 * always shown. The contact line joins the phone and e-mail that are present and is hidden when
 * both are missing. The offers line picks one of four texts from the SMS and internet flags.
 */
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
 * Adapter listing the service centres of the cities: each row shows the centre's name, its phone
 * and e-mail, and whether it takes orders by SMS and over the internet.
 */
public class CitiesAdapter extends ArrayAdapter<City> {

    private ArrayList<City> cities;
    private int resource;

    public CitiesAdapter(Activity context, int resource, ArrayList<City> cities) {
        super(context, resource, cities);
        this.cities = cities;
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with attachToRoot false, because the list adds the row to its parent
            // itself.
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        City city_i = cities.get(position);

        TextView name = (TextView) convertView.findViewById(R.id.city_row_name);
        TextView contact = (TextView) convertView.findViewById(R.id.city_row_contact);
        TextView offers = (TextView) convertView.findViewById(R.id.city_row_offers);

        name.setText(city_i.getName());

        StringBuilder contact_text = new StringBuilder();
        // Null and empty count alike, so a city with neither phone nor e-mail ends up with an
        // empty builder.
        if (city_i.getPhone() != null && !city_i.getPhone().isEmpty()) {
            contact_text.append(getContext().getString(R.string.city_row_phone, city_i.getPhone()));
        }
        if (city_i.getEmail() != null && !city_i.getEmail().isEmpty()) {
            // The newline goes in only when a phone line came first, so an e-mail on its own has
            // no blank first line.
            if (contact_text.length() > 0) contact_text.append("\n");
            contact_text.append(getContext().getString(R.string.city_row_email, city_i.getEmail()));
        }
        contact.setText(contact_text);
        // Set on every call, because a recycled row may carry GONE from a city that had no
        // contact.
        contact.setVisibility(contact_text.length() > 0 ? View.VISIBLE : View.GONE);

        // Boolean.TRUE.equals treats a null flag as false, with no unboxing exception.
        boolean sms = Boolean.TRUE.equals(city_i.getSupport_sms());
        boolean internet = Boolean.TRUE.equals(city_i.getSupport_internet());
        if (sms && internet) {
            offers.setText(R.string.city_row_offers_sms_internet);
        } else if (sms) {
            offers.setText(R.string.city_row_offers_sms);
        } else if (internet) {
            offers.setText(R.string.city_row_offers_internet);
        } else {
            offers.setText(R.string.city_row_offers_phone_only);
        }
        offers.setVisibility(View.VISIBLE);

        return convertView;
    }
}
