/*
 * Renders each Campaign as a campaign_row showing its name, with an image that Picasso loads from
 * getCampaignImg into the row's image view. The UserRank given to the constructor is stored next
 * to the list.
 */
package Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import gr.iqs.iqtaxi_azure.R;

import java.util.ArrayList;

import objects.Campaign;
import objects.UserRank;

public class CampaignsAdapter extends ArrayAdapter {

    public CampaignsAdapter(Context context, int resource, ArrayList<Campaign> campaigns, UserRank user_rank) {
        super(context, resource, campaigns);
        this.campaigns = campaigns;
        this.user_rank = user_rank;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Campaign campaign = campaigns.get(position);

        // A row is inflated only when there is no recycled view to reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.campaign_row, parent, false);
        }

        TextView campaign_name = (TextView) convertView.findViewById(R.id.campaign_name);
        final ImageView campaign_image = (ImageView) convertView.findViewById(R.id.campaign_image);

        campaign_name.setText(campaign.getCampaignName());
        // Picasso loads asynchronously, so the image appears after getView returns; loading into
        // the same ImageView again replaces the earlier request.
        Picasso.with(getContext()).load(campaign.getCampaignImg())
                .into(campaign_image);

        return convertView;
    }

    private ArrayList<Campaign> campaigns;
    private UserRank user_rank;
}
