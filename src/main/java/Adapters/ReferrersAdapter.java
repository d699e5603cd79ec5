package Adapters;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import gr.iqs.iqtaxi_azure.R;

import java.util.ArrayList;

import objects.Referrer;

/**
 * Lists referrers by name using referrer_row. A reused convertView keeps its layout and only has
 * its name text replaced. The list is the same one given to the superclass, so the count and the
 * rows come from one list.
 */
public class ReferrersAdapter extends ArrayAdapter {

  private ArrayList<Referrer> referrers;
  private Activity custom_context;

  public ReferrersAdapter(Activity context, int resource, ArrayList<Referrer> referrers){
    super(context, resource, referrers);
    this.referrers = referrers;
    custom_context = context;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Get the data item for this position
    Referrer referrer = referrers.get(position);
    // Check if an existing view is being reused, otherwise inflate the view
    Log.i("IQTaxi", String.valueOf(position));
    Boolean user_displays = true;
    if (convertView == null) {
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.referrer_row, parent, false);
    }
    // Lookup view for data population
    TextView referrer_name = (TextView) convertView.findViewById(R.id.referrer_name);

    referrer_name.setText(referrer.getName());

    // Return the completed view to render on screen
    return convertView;
  }
}
