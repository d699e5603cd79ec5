/*
 * Collects a fare amount and a tip percentage, then hands both to PayPal payment through
 * PaypalNew.payForCall. The tip choices come from the server settings as radio buttons, and "0%"
 * is the default. Pay checks that the amount is a non-zero number before passing it on with the
 * "call_id" argument. Cancel removes the fragment with a fragment transaction.
 */
package com.example.kostas.iqtaxi;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import definitions.ServerSettingHandler;

import java.util.ArrayList;
import java.util.Locale;

import misc.PaypalNew;

import org.json.JSONArray;
import org.json.JSONException;

/**
 *      Μετάβαση του πελάτη στη διαδικασία payment
 *          μέσω PayPal
 */
public class PayFragment extends DialogFragment {
    /**
     * Collects an amount and a tip percentage, then hands both to PaypalNew.payForCall. The map
     * shows it as MapContainerFragment.pay_dialogFragment, with the finished call's "call_id".
     */
    View rootView;
    EditText pay_amount;
    RadioGroup tip_radio_group;
    /**
     * Tip labels from the server settings. Each index is the id of its radio button, and
     * unreadable entries are kept as "" so later indexes stay aligned.
     */
    ArrayList<String> tips;
    Button pay, cancel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        JSONArray tips_json_array = ServerSettingHandler.tipsArray(getActivity());                // Λήψη tips

        tips = new ArrayList<String>();                                                         // Δημιουργία στοιχειών πηγής tip

        // A null or empty array leaves tips empty, so no radio buttons are created and the tip
        // fraction stays 0.
        if ((tips_json_array != null) && (tips_json_array.length() > 0)) {
            for (int i = 0; i < tips_json_array.length(); i++) {
                try {
                    tips.add(tips_json_array.getString(i));                            // Φορτώνουμε την λίστα με τα tips από το JSON
                } catch (JSONException e) {
                    tips.add("");
                    e.printStackTrace();
                }
            }
        }

        rootView = inflater.inflate(R.layout.fragment_pay, container, false);
        pay_amount = (EditText) rootView.findViewById(R.id.pay_amount);
        tip_radio_group = (RadioGroup) rootView.findViewById(R.id.pay_tip_radio_group);
        pay = (Button) rootView.findViewById(R.id.pay_pay);
        cancel = (Button) rootView.findViewById(R.id.pay_cancel);

        //Για να κάνουμε pixel convert τα margins των RadioButton του RadioGroup
        Resources r = getResources();
        // Pixel left margin given to each tip radio button.
        int margin_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                r.getDimension(R.dimen.activity_horizontal_margin),
                r.getDisplayMetrics());

        // The "0%" button is the only one checked here. With no first-tip selection in this
        // fragment, "0%" stays the default until the user picks another.
        if (tips.size() > 0) {
            RadioButton rdbtn = new RadioButton(getActivity());

            rdbtn.setId(tips.size());   // past the tips' ids (their indexes); with no id the group would give it one that can equal a tip's
            rdbtn.setText("0%");

            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonLayoutParams.setMargins(margin_px, 0, 0, 0);

            rdbtn.setLayoutParams(buttonLayoutParams);

            tip_radio_group.addView(rdbtn);                                                   // Προσθήκη του στοιχείου στη λίστα

            rdbtn.setChecked(true);                                                                     // Ορίζονται οι επιλογές της λίστας
        }

        for (int i = 0; i < tips.size(); i++) {
            if (!tips.get(i).equals("")) {                                                       // Αν έχει καταχωρηθεί να μπει στη λίστα
                RadioButton rdbtn = new RadioButton(getActivity());                       // Όλα τα τιp μπαίνουν στο group
                // The index becomes the id, so it maps back to the tips list. Entries that are ""
                // are skipped and leave gaps in the ids.
                rdbtn.setId(i);
                rdbtn.setText(tips.get(i));

                LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                buttonLayoutParams.setMargins(margin_px, 0, 0, 0);

                rdbtn.setLayoutParams(buttonLayoutParams);

                tip_radio_group.addView(rdbtn);                                                   // Προσθήκη του στοιχείου στη λίστα
            }
        }

        // The listener only logs. The pay click reads the current selection from the group.
        tip_radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {                                 // Ζητάει από το LIstener να ενημερωθεί όταν αλλάζει η τιμή στην λίστα
                Log.i("IQTaxi", "Radio clicked:" + checkedId);
                RadioButton checked_radio = (RadioButton) tip_radio_group.findViewById(checkedId);
                String checked_text = (String) checked_radio.getText();
                Log.i("IQTaxi", checked_text);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes this fragment through a transaction. If it is shown as a dialog, its
                // window goes with it.
                getFragmentManager().beginTransaction().remove(PayFragment.this).commit();
            }
        });

        pay.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {
                float tip_per = 0;
                // The tip is worked out before the amount is checked. When tips exist, a button is
                // always checked because "0%" starts selected.
                if (tips.size() > 0) {
                    // get selected radio button from radioGroup
                    Integer checked_id = tip_radio_group.getCheckedRadioButtonId();
                    RadioButton checked_radio = (RadioButton) tip_radio_group.findViewById(checked_id);
                    // The label minus "%" goes through parseInt, so it must be a whole number. For
                    // example, "15%" gives 15 and a fraction of 0.15.
                    Integer tip = Integer.parseInt(((String) checked_radio.getText()).replace("%", ""));
                    tip_per = tip / 100.0f;
                    Log.i("IQTaxi", String.format(Locale.US, "%f", tip_per));
                }
                if (!pay_amount.getText().toString().isEmpty()) {
                    String cost_string = pay_amount.getText().toString();
                    // Text that is not a number, such as ".", counts as zero and gets the same
                    // alert.
                    float cost;
                    try {
                        cost = Float.parseFloat(cost_string);
                    } catch (NumberFormatException e) {
                        cost = 0;
                    }
                    // A zero or unparseable cost shows the "valid cost" alert and stops. A
                    // negative number passes this check.
                    if (cost == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder
                                .setTitle(getResources().getString(R.string.alert))
                                .setMessage(getResources().getString(R.string.enter_valid_cost))
                                .setNegativeButton(getResources().getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                .setCancelable(false)
                                .create()
                                .show();
                    } else {
                        String call_id = getArguments().getString("call_id");
                        // The cost and tip are passed separately, for example 20 and 0.15, along
                        // with the app name and the call id from the arguments.
                        PaypalNew.payForCall(getActivity(), getResources().getString(R.string.app_name), cost, tip_per, call_id);
                    }
                } else {
                    {
                        // Shown when the amount field is empty, with a different message from the
                        // zero-cost alert.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder
                                .setTitle(getResources().getString(R.string.alert))
                                .setMessage(getResources().getString(R.string.enter_cost))
                                .setNegativeButton(getResources().getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                .setCancelable(false)
                                .create()
                                .show();
                    }
                }
            }
        });
        return rootView;
    }
}
