/*
 * Fills one row per CallResult for the taxis answering the user's call. Each row shows a details
 * text built from taxi number, plate, type, distance and an optional driver phone, plus message
 * and cancel controls. Each getView call also hands the row's taxi number to
 * CallDataHandler.save_call_taxi_num. The message control either offers a dial-or-message choice
 * or sends the message directly through MapContainerFragment. The cancel control opens a
 * CancelTaxiDialog whose dismissal passes its comments to MapContainerFragment.cancel_taxi.
 */
package Adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.kostas.iqtaxi.MapContainerFragment;

import definitions.CallDataHandler;

import dialogs.CancelTaxiDialog;

import gr.iqs.iqtaxi_azure.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import objects.CallResult;

public class ComingTaxisAdapter extends ArrayAdapter {

    private static final String TAG = "ComingTaxisAdapter";
    /**
     * The same list is given to the ArrayAdapter superclass, so getView reads the items the
     * adapter counts, by the same position.
     */
    private ArrayList<CallResult> car_details;
    /**
     * Held weakly so the adapter does not keep the activity alive; it is read only when the cancel
     * dialog needs the activity's fragment manager.
     */
    private final WeakReference<Activity> activity;

    public ComingTaxisAdapter(Activity activity, int resource,
                              ArrayList<CallResult> car_details) {
        super(activity, resource, car_details);
        this.car_details = car_details;
        this.activity = new WeakReference<>(activity);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // These values are final so the click listeners created below keep this row's values, even
        // after the view is later reused for another position.
        final String taxi_no = car_details.get(position).getTaxi_no();
        String plate_no = car_details.get(position).getPlate_no();
        String taxi_type = car_details.get(position).getTaxi_type();
        String distance = car_details.get(position).getDistance();
        final String driver_id = car_details.get(position).getDriver_id();
        final String phone_number = car_details.get(position).getDriver_phone();
        debug("getDriver_phone: "+phone_number);
        final Integer taxi_status = car_details.get(position).getTaxi_status();
        final String taxi_call_id = car_details.get(position).getTaxi_call_id();
        // A plate or type containing "Unknown" is blanked rather than shown. For example, taxi
        // "12", plate "Unknown" and type "Sedan" give "<taxi_word>: 12  Sedan", with the empty
        // plate leaving a double space.
        if (plate_no.contains("Unknown")) {
            plate_no = "";
        }
        if (taxi_type.contains("Unknown")) {
            taxi_type = "";
        }
        String details = String.format(Locale.US, "%s: %s %s %s",
                getContext().getResources().getString(R.string.taxi_word),
                taxi_no, plate_no, taxi_type);

        // Runs on every render of every visible row, not once per call, so it repeats as the list
        // scrolls or redraws.
        CallDataHandler.save_call_taxi_num(getContext(), taxi_no);

        // A reused view keeps the images, layout params and visibility of its previous item, which
        // is why the branches below set them for each case.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.call_results_row, parent, false);
        }

        TextView details_view = (TextView) convertView.findViewById(R.id.call_res_row_details);
        TextView textView_taxi_no = (TextView) convertView.findViewById(R.id.taxi_no);
        ImageView car_image = (ImageView) convertView.findViewById(R.id.call_res_row_image);
        // Tags embed the position, for example "coming_car_image2" for the third row, so each
        // row's views carry distinct tags.
        car_image.setTag("coming_car_image" + position);
        textView_taxi_no.setText(taxi_no);
        textView_taxi_no.setTag("coming_car_number" + position);
        LinearLayout buttons = (LinearLayout) convertView.findViewById(R.id.call_res_row_buttons);
        ImageView car_msg = (ImageView) convertView.findViewById(R.id.call_res_row_msg);
        TextView call_res_row_msg_title = (TextView) convertView.findViewById(R.id.call_res_row_msg_title);
        LinearLayout phoneLayout = (LinearLayout) convertView.findViewById(R.id.phoneLayout);
        ImageView phoneCall = (ImageView) convertView.findViewById(R.id.call_res_row_phone);
        TextView phone_title = (TextView) convertView.findViewById(R.id.call_res_row_phone_title);
        LinearLayout car_cancel = (LinearLayout) convertView.findViewById(R.id.call_res_row_cancel_linear);
        car_cancel.setTag("coming_car_cancel" + position);
        // With a driver phone, the message icon becomes a contact icon that opens the
        // dial-or-message choice on tap. Without a phone, it is a message icon that sends straight
        // away.
        if (phone_number.length()>0){
            phoneLayout.setVisibility(View.INVISIBLE);
            car_msg.setImageResource(R.drawable.phone_message);
            call_res_row_msg_title.setText(R.string.contact_word);
        }else{
            phoneLayout.setVisibility(View.INVISIBLE);
            car_msg.setImageResource(R.drawable.contact_call);
            call_res_row_msg_title.setText(R.string.message_word);
        }
        // Statuses 3 and 254 show a tick at a fixed dimension-resource height and hide both the
        // cancel control and the taxi number. Any other status shows the car image at full height
        // with cancel visible.
        if (taxi_status == 3 || taxi_status == 254) {
            car_image.setImageResource(R.drawable.tick_circle);
            int tick_height = (int) getContext().getResources().getDimension(R.dimen.call_row_tick_height);
            car_image.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, tick_height));
            car_cancel.setVisibility(View.INVISIBLE);
            textView_taxi_no.setVisibility(View.INVISIBLE);
        } else {
            car_image.setImageResource(R.drawable.coming_taxi2x);
            car_image.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT));
            car_cancel.setVisibility(View.VISIBLE);
        }
        // ACTION_DIAL opens a dialer with the number filled in and does not place the call itself.
        phoneCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phone_number));
                getContext().startActivity(intent);
            }
        });
        car_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (phone_number.length() > 0) {
                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
                    arrayAdapter.add(getContext().getString(R.string.call_driver));
                    arrayAdapter.add(getContext().getString(R.string.send_message));
                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(getContext())
                            .setTitle("")
                            .setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the index in arrayAdapter, so 0 and 1 follow the
                                    // order the two strings were added: call driver, then send
                                    // message.
                                    switch (which) {
                                        case 0:
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_DIAL);
                                            intent.setData(Uri.parse("tel:" + phone_number));
                                            Intent chooserIntent = Intent.createChooser(intent, getContext().getString(R.string.choose_dialer));
                                            // Starting only when some activity resolves the dial
                                            // intent avoids an ActivityNotFoundException on
                                            // devices without a dialer.
                                            if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                                                getContext().startActivity(chooserIntent);
                                            }
                                            break;
                                        case 1:
                                            MapContainerFragment.send_message_to_driver(taxi_no, taxi_call_id, "0");
                                            break;

                                    }
                                }
                            })
                            .setNegativeButton(
                                    getContext().getResources().getString(R.string.Cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            debug("Clicked Cancel");
                                        }
                                    })
                            .setCancelable(false);
                    builderSingle.create().show();
                } else {
                    // No phone: the message goes out at once, with the same arguments as option 1
                    // of the dialog.
                    debug("Msg to " + position);
                    MapContainerFragment.send_message_to_driver(taxi_no, taxi_call_id, "0");
                }
            }
        });
        car_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                debug(String.format(Locale.US, "Cancel call %s at position %d", taxi_no, position));
                // A fresh dialog is built on each tap, and the taxi number reaches it through the
                // "carNO" argument.
                final CancelTaxiDialog cancelTaxiDialog = new CancelTaxiDialog();
                Bundle args = new Bundle();
                args.putString("carNO", taxi_no);
                cancelTaxiDialog.setArguments(args);
                cancelTaxiDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                // Cancellation is sent from the dismiss listener, using whatever comments the
                // dialog holds at that moment, together with this row's call id, taxi number and
                // driver id.
                cancelTaxiDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        String comments = cancelTaxiDialog.getComments();
                        System.out.println("COMMENTS");
                        System.out.println(comments);
                        debug("taxi_call_id: " + taxi_call_id);
                        MapContainerFragment.cancel_taxi(getContext(), taxi_call_id,
                                comments, taxi_no, driver_id);
                    }
                });
                // Needs the activity still referenced; the fragment tag names this dialog in the
                // activity's fragment manager.
                cancelTaxiDialog.show((activity.get()).getFragmentManager(), "cancel_taxi_dialog_fragment");
            }
        });
        // Distance goes on a second line of the details, for example "<taxi_word>: 12 ABC
        // Sedan\n<distance_word>: 1.2".
        distance = String.format(Locale.US, "%s: %s",
                getContext().getResources().getString(R.string.distance_word),
                distance);
        details = String.format(Locale.US, "%s\n%s", details, distance);

        // A phone line is added as a third line only when the driver phone is non-empty, matching
        // the icon choice made above.
        if (phone_number.length()>0){
            String phone = String.format(Locale.US, "%s: %s",
                    getContext().getResources().getString(R.string.contact_us_phone),
                    phone_number);
            details = String.format(Locale.US, "%s\n%s", details, phone);
        }

        details_view.setText(details);
        return convertView;
    }

    private void debug(String text) {
    }
}
