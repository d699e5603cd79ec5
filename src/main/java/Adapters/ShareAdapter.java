package Adapters;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gr.iqs.iqtaxi_azure.R;

import java.util.ArrayList;

/**
 * Lists share targets with a label and an icon. Both come from the target's application info, not
 * from the activity, so two activities of one app show the same label and icon.
 */
public class ShareAdapter extends ArrayAdapter {

  private ArrayList<ResolveInfo> share_apps;
  private Activity custom_context;

  public ShareAdapter(Activity context, int resource, ArrayList<ResolveInfo> share_apps){
    super(context, resource, share_apps);
    this.share_apps = share_apps;
    custom_context = context;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Get the data item for this position
    ResolveInfo share_app = share_apps.get(position);
    // Check if an existing view is being reused, otherwise inflate the view
    Log.i("IQTaxi", String.valueOf(position));
    if (convertView == null) {
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.share_row, parent, false);
    }
    // Lookup view for data population
    TextView share_name = (TextView) convertView.findViewById(R.id.share_name);
    ImageView share_image = (ImageView) convertView.findViewById(R.id.share_image);
    // The label and icon are loaded from the package manager on every bind, reused rows included.
    share_name.setText(share_app.activityInfo.applicationInfo.loadLabel(getContext().getPackageManager()));
    share_image.setImageDrawable(share_app.activityInfo.applicationInfo.loadIcon(getContext().getPackageManager()));

    // Return the completed view to render on screen
    return convertView;
  }
}
