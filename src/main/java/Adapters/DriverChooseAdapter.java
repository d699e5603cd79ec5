package Adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import gr.iqs.iqtaxi_azure.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the driver list. Each row reads the same index from several parallel lists (names,
 * makes, models, images, features, rates, ids, selection), so every list needs an entry for each
 * position of values.
 */
public class DriverChooseAdapter extends RecyclerView.Adapter<DriverChooseAdapter.ViewHolder> {

    private List<String> values;
    ArrayList<Boolean> selected_drivers;
    LinearLayout favorite_heart,heart2,features;
    ArrayList<ImageView> feats;
    ArrayList<String> driverImages;
    ArrayList<Integer> driverIDS, all_favorites;

    String server_url;

    /**
     * Only values changes here. The parallel lists are not shifted, so callers must insert
     * matching entries in them to keep the indexes aligned.
     */
    public void add(int position, String item) {
        values.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * As with add, the other lists keep their indexes and must be changed to match.
     */
    public void remove(int position) {
        values.remove(position);
        notifyItemRemoved(position);
    }

    public DriverChooseAdapter(List<String> myDataset, ArrayList<ArrayList<Integer>> all_features_images, ArrayList<Double> rates, ArrayList<Boolean> selected, ArrayList<String> driverImages,  ArrayList<ArrayList<String>> features_list, ArrayList<String> carMakes
    ,ArrayList<String> taxiModels, ArrayList<Integer> d_ids,  ArrayList<Integer> favorites_list, ArrayList<String> taxiImages, String server_url)
    {
        // The lists are kept by reference, not copied. The click handler writes into the caller's
        // selection list.
        values = myDataset;
        selected_drivers = selected;
        this.all_features_images = all_features_images;
        this.driverImages = driverImages;
        this.rates = rates;
        this.features_list = features_list;
        this.carMakes=carMakes;
        this.taxiModels=taxiModels;
        driverIDS=d_ids;
        all_favorites=favorites_list;
        this.taxiImages=taxiImages;
        this.server_url = server_url;
    }


    @Override
    public DriverChooseAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 0:
                // unselected driver row
                v = inflater.inflate(R.layout.custom_driver_row_back, parent, false);
                break;
            default:
                // selected driver row
                v = inflater.inflate(R.layout.custom_driver_row, parent, false);
                break;
        }

        return new ViewHolder(v);
    }
    ArrayList<ArrayList<Integer>> all_features_images;
    ArrayList<Double> rates;
    ArrayList<ArrayList<String>> features_list;

    ArrayList<String> carMakes;
    ArrayList<String> taxiModels;

    ArrayList<String> taxiImages;


    ImageView rate1,rate2,rate3,rate4,rate5;

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        final String name = values.get(position);
        // - replace the contents of the view with that element
        holder.name.setText(name);

        // An empty make shows none, also in a recycled row. The literal string "null" counts as no
        // make. A non-empty model is appended after a space: make "M" and model "T" give "M T",
        // while "null" and "T" give " T".
        holder.carMake.setText("");
        if(carMakes.get(position).length()!=0)
        {
            String make_model = carMakes.get(position);

            if (make_model.equalsIgnoreCase("null"))
            {
                make_model="";
            }

            holder.carMake.setText(make_model);
            if(taxiModels.get(position).length()!=0)
            {
                holder.carMake.setText(make_model+" "+taxiModels.get(position));
            }
        }



        // Image paths are relative to server_url. An empty path or the literal string "null" shows
        // the default avatar instead; a recycled row lets go of the photo it showed before.
        Picasso.with(holder.itemView.getContext()).cancelRequest(holder.driverImage);
        holder.driverImage.setImageDrawable(null);
        if(!driverImages.get(position).equalsIgnoreCase(""))
        {
            if(!driverImages.get(position).equalsIgnoreCase("null"))
            {
                String driver_url = server_url + driverImages.get(position);
                System.out.println("SERVER DRIVER" + driver_url);
                // Picasso loads the image asynchronously and scales it to 100x100 pixels.
                Picasso.with(holder.itemView.getContext()).load(driver_url).resize(100, 100).into(holder.driverImage);
            }
            else {
                holder.driverImage.setBackgroundResource(R.drawable.profile_default_avatar_no_trans);
            }
        }
        else if(driverImages.get(position)==null) {
            holder.driverImage.setBackgroundResource(R.drawable.profile_default_avatar_no_trans);
        }
        else
        {
            holder.driverImage.setBackgroundResource(R.drawable.profile_default_avatar_no_trans);
        }

        ArrayList<Integer> feature_drawables = new ArrayList<>();

        // An empty features list gives no icons to any row. Otherwise it needs an entry for each
        // position. Keys match case-insensitively, and unknown keys add nothing.
        if(features_list.size()!=0)
        {
            ArrayList<String> feat = features_list.get(position);

            for (int y=0; y<feat.size(); y++)
            {
                if(feat.get(y).equalsIgnoreCase("isMan"))
                {
                    feature_drawables.add(R.drawable.man_feature);
                }
                if(feat.get(y).equalsIgnoreCase("smoker"))
                {
                    feature_drawables.add(R.drawable.smoking);
                }
                if(feat.get(y).equalsIgnoreCase("asynodefta"))
                {
                    feature_drawables.add(R.drawable.box);
                }
                if(feat.get(y).equalsIgnoreCase("pets"))
                {
                    feature_drawables.add(R.drawable.pets_feature);
                }

            }
        }

        // feats lists the slots from feature_5 down to feature_1, so the first matched feature
        // lands in feature_5. There are only five slots, so at most five icons fit. A recycled
        // row's slots are hidden first.
        for (ImageView f : holder.feats) f.setVisibility(View.GONE);
        for(int v=0; v<feature_drawables.size(); v++)
        {
            holder.feats.get(v).setImageResource(feature_drawables.get(v));
            holder.feats.get(v).setVisibility(View.VISIBLE);
        }

        double rate = rates.get(position);



        // Rounds the rating up to a whole number by splitting its decimal text. 3.2 gives "3" and
        // "2", so 4. 4.0 gives "4" and "0" and stays 4. Text without a dot, such as "NaN" or
        // "Infinity", falls back to 1.
        String[] rate_parts = String.valueOf(rate).split("\\.");

        if(rate_parts.length == 2)
        {
            double[] rate_part_values = {Double.parseDouble(rate_parts[0]), Double.parseDouble(rate_parts[1])};

            if(rate_part_values[1]!=0.0) {  // round any fractional rating up
                rate = rate_part_values[0] +1.0;
            }
        }
        else
        {
            rate=1;
        }

        // Only the whole values 1 to 5 change the stars. Anything else, such as 0.0, leaves the
        // star images as they were.
        if(rate==1) 
        {
            holder.rate1.setImageResource(R.drawable.rate_button_selected);
            holder.rate2.setImageResource(R.drawable.rate_button_disabled);
            holder.rate3.setImageResource(R.drawable.rate_button_disabled);
            holder.rate4.setImageResource(R.drawable.rate_button_disabled);
            holder.rate5.setImageResource(R.drawable.rate_button_disabled);
        }
        else if (rate==2)
        {
            holder.rate1.setImageResource(R.drawable.rate_button_selected);
            holder.rate2.setImageResource(R.drawable.rate_button_selected);
            holder.rate3.setImageResource(R.drawable.rate_button_disabled);
            holder.rate4.setImageResource(R.drawable.rate_button_disabled);
            holder.rate5.setImageResource(R.drawable.rate_button_disabled);

        }
        else if (rate==3)
        {
            holder.rate1.setImageResource(R.drawable.rate_button_selected);
            holder.rate2.setImageResource(R.drawable.rate_button_selected);
            holder.rate3.setImageResource(R.drawable.rate_button_selected);
            holder.rate4.setImageResource(R.drawable.rate_button_disabled);
            holder.rate5.setImageResource(R.drawable.rate_button_disabled);


        }
        else if (rate==4)
        {
            holder.rate1.setImageResource(R.drawable.rate_button_selected);
            holder.rate2.setImageResource(R.drawable.rate_button_selected);
            holder.rate3.setImageResource(R.drawable.rate_button_selected);
            holder.rate4.setImageResource(R.drawable.rate_button_selected);
            holder.rate5.setImageResource(R.drawable.rate_button_disabled);

        }
        else if (rate==5)
        {
            holder.rate1.setImageResource(R.drawable.rate_button_selected);
            holder.rate2.setImageResource(R.drawable.rate_button_selected);
            holder.rate3.setImageResource(R.drawable.rate_button_selected);
            holder.rate4.setImageResource(R.drawable.rate_button_selected);
            holder.rate5.setImageResource(R.drawable.rate_button_selected);

        }

        System.out.println("F DRIVER IDS");
        System.out.println(driverIDS);
        System.out.println("F all IDS");
        System.out.println(all_favorites);

        // intValue() compares the numbers, since == on two Integer objects compares references. A
        // null favorites list skips the heart. A recycled row's heart is hidden first.
        holder.heart.setVisibility(View.GONE);
        if (all_favorites!=null)
        {
            for(int z=0; z<all_favorites.size();z++) {
                if (driverIDS.get(position).intValue() == all_favorites.get(z).intValue()) {
                    holder.heart.setVisibility(View.VISIBLE);
                    break;
                }
            }

        }


    }



    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return values.size();
    }

    /**
     * Type 0 picks the unselected layout and 1 the selected one. The selection list needs a
     * non-null entry for each position, because unboxing null throws.
     */
    @Override
    public int getItemViewType(int position) {
        int type;
        if ( ! selected_drivers.get(position))
            type = 0;
        else
            type = 1;
        return type;
    }



    // Provide a reference to the views for each data item
// Complex data items may need more than one view per item, and
// you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {

        public View layout;

        TextView name, carMake, taxiModel;
        ImageView f1,f2,f3,f4,f5,driverImage,rate1,rate2,rate3,rate4,rate5, heart, heart2;
        ArrayList<ImageView> feats;


        public ViewHolder(View v) {
            super(v);
            layout = v;
            name = (TextView)  v.findViewById(R.id.driver_name);
            carMake = (TextView)  v.findViewById(R.id.vehicle_name);

            features = (LinearLayout) v.findViewById(R.id.features);

            favorite_heart=(LinearLayout) v.findViewById(R.id.fav);
            // This holder binds both row layouts, so each layout must contain these ids.
            heart = (ImageView) favorite_heart.findViewById(R.id.fav_img);

            driverImage = (ImageView) v.findViewById(R.id.imageView2);
            rate1 = (ImageView) v.findViewById(R.id.car_star_1);
            rate2 = (ImageView) v.findViewById(R.id.car_star_2);
            rate3 = (ImageView) v.findViewById(R.id.car_star_3);
            rate4 = (ImageView) v.findViewById(R.id.car_star_4);
            rate5 = (ImageView) v.findViewById(R.id.car_star_5);
            f1 = (ImageView) v.findViewById(R.id.feature_1);
            f2 = (ImageView) v.findViewById(R.id.feature_2);
            f3 = (ImageView) v.findViewById(R.id.feature_3);
            f4 = (ImageView) v.findViewById(R.id.feature_4);
            f5 = (ImageView) v.findViewById(R.id.feature_5);

            // features are filled from the last slot backwards
            feats = new ArrayList<>();
            feats.add(f5);
            feats.add(f4);
            feats.add(f3);
            feats.add(f2);
            feats.add(f1);

            // Clicking a selected row clears it. Clicking any other row selects it and clears all
            // the others, so at most one driver stays selected. Every row is notified, and a row
            // whose view type changed is rebuilt by RecyclerView with the other layout.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (selected_drivers.get(getPosition())) {
                        selected_drivers.set(getPosition(), false);
                    } else {
                        selected_drivers.set(getPosition(), true);
                        for (int i = 0; i < selected_drivers.size(); i++) {
                            if (i != getPosition())
                                selected_drivers.set(i, false);

                        }
                    }
                    notifyDataSetChanged();

                }
            });

        }
    }
}
