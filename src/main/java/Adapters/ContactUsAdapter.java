/*
 * One type code, fixed at construction, decides for every row both the icon and text shown and the
 * intent a tap starts. getView binds text and icon, then attaches a click listener that builds a
 * dial, view or mailto intent from the row's raw string. The intent is wrapped in a chooser and
 * started only when some activity can handle it.
 */
package Adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
 * Adapter listing contact entries (phone numbers, websites or e-mail addresses)
 * that open the matching app when tapped.
 */
public class ContactUsAdapter extends ArrayAdapter {

    private ArrayList<String> text_array;
    /**
     * 1 means phone, 2 website, 3 e-mail. Any other value leaves the row's text and icon as
     * inflated or reused, and taps do nothing.
     */
    private int type;

    public ContactUsAdapter(Context context, int resource,
                            ArrayList<String> text_array,int type) {
        super(context, resource, text_array);
        this.text_array = text_array;
        this.type = type;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final String text_i = text_array.get(position);
        // Reused views are rebound below, but only when type matches one of the three cases.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.contact_us_row, parent, false);
        }
        TextView row_text = (TextView) convertView.findViewById(R.id.contact_us_row_text);
        ImageView row_icon = (ImageView) convertView.findViewById(R.id.contact_us_row_photo);
        switch (type){
            case 1:
                String shown_text = text_i;
                // Only a leading "00" is shown as "+". For example, "0030210" displays as
                // "+30210", while "21000" has index 2 and is left unchanged.
                int index = shown_text.indexOf("00");
                if (index == 0)
                    shown_text = text_i.replaceFirst("00","+");
                row_text.setText(shown_text);
                row_icon.setImageResource(R.drawable.contact_us_phone_icon_d);
                break;
            case 2:
                row_text.setText(text_i);
                row_icon.setImageResource(R.drawable.contact_us_website_icon_d);
                break;
            case 3:
                row_text.setText(text_i);
                row_icon.setImageResource(R.drawable.contact_us_email_icon_d);
                break;
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (type){
                    case 1:
                        Log.i("IQTaxi", "Call: "+text_i);
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_DIAL);
                            // Dialing uses the stored text, not the "+" form shown in the row.
                            intent.setData(Uri.parse("tel:" + text_i));
                            Intent chooserIntent = Intent.createChooser(intent, getContext().getString(R.string.choose_dialer));
                            if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                                getContext().startActivity(chooserIntent);
                            }
                        break;
                    case 2:
                        Log.i("IQTaxi", "Website: "+text_i);
                            Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(text_i));
                            Intent chooserIntent2 = Intent.createChooser(intent2,getContext().getString(R.string.choose_browser));
                            if (intent2.resolveActivity(getContext().getPackageManager()) != null) {
                                getContext().startActivity(chooserIntent2);
                            }
                        break;
                    case 3:
                        Log.i("IQTaxi", "Email: "+text_i);
                            Intent intent3 = new Intent(Intent.ACTION_SENDTO);
                            // The address is prefixed with "mailto:" so that ACTION_SENDTO reaches
                            // e-mail apps only.
                            intent3.setData(Uri.parse("mailto:"+ text_i));
                            Intent chooserIntent3 = Intent.createChooser(intent3, getContext().getString(R.string.choose_mail_client));
                            if (intent3.resolveActivity(getContext().getPackageManager()) != null) {
                                getContext().startActivity(chooserIntent3);
                            }
                        break;
                }
            }
        });
        Log.i("IQTaxi", "phone: "+text_i);
        return convertView;
    }
}
