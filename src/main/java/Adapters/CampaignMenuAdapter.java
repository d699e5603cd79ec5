/*
 * Shows each CampaignMenuChoice as a campaign_menu_row with its name in a single text view,
 * inflating a new row only when no recycled view is passed in.
 */
package Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import gr.iqs.iqtaxi_azure.R;

import java.util.ArrayList;

import objects.CampaignMenuChoice;

public class CampaignMenuAdapter extends ArrayAdapter<CampaignMenuChoice> {
    public CampaignMenuAdapter(Context context, int resource, ArrayList<CampaignMenuChoice> choices) {
        super(context, resource, choices);
        this.choices = choices;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        super.getView(position, convertView, parent);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.campaign_menu_row, parent, false);
        }

        // A null entry, or a row layout without the campaign_menu_name view, leaves the row's text
        // as it was.
        CampaignMenuChoice choice_i = choices.get(position);
        if(choice_i != null){
            TextView campaign_menu_name = (TextView) convertView.findViewById(R.id.campaign_menu_name);
            if(campaign_menu_name != null){
                String name = choice_i.getName();
                campaign_menu_name.setText(name);
            }
        }
        return convertView;
    }

    private ArrayList<CampaignMenuChoice> choices;
}
