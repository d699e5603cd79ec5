/*
 * Shows the bill for one taxi call and takes payment for it through Braintree. onCreateView reads
 * the call's amounts from the "call_details" argument. It shows either a summary panel or, when
 * the total is zero, a panel where the user types an amount and picks a tip. The chosen total is
 * kept in pay_ammount. Pressing pay fetches a client token with GetBraintreeIDTask, and its
 * callback opens the Braintree drop-in screen. onActivityResult passes the returned nonce to
 * postNonceToServer, which runs BraintreePerformPaymentTask with the call's ids and pay_ammount.
 * The task's success or failure callback shows an alert whose OK button closes this dialog.
 */
package com.example.kostas.iqtaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.braintreepayments.api.BraintreePaymentActivity;
import com.braintreepayments.api.PaymentRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import interfaces.BraintreePerformPaymentIF;
import interfaces.GetBraintreeIDIF;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tasks.BraintreePerformPaymentTask;
import tasks.GetBraintreeIDTask;

/**
 *     Δημιουργία Fragment που δημιουργεί το dialog της Πληρωμής
 *      μέσω BrainTree
 */
public class PayDialogFragment extends DialogFragment implements GetBraintreeIDIF, BraintreePerformPaymentIF {

    View rootView;
    ScrollView manual_input_scroll, summary_payment_scroll;
    LinearLayout manual_input_linear, summary_payment_linear;
    TextView manual_input_title, summary_title, select_tip, detailed_payment;
    EditText pay_amount;
    RadioGroup tip_radio_group;
    /**
     * Tip labels in the order they come from the server settings. A list index doubles as the view
     * id of that tip's radio button, and an entry that could not be read is stored as "" and gets
     * no button.
     */
    ArrayList<String> tips;
    Button manual_ok_button, manual_cancel_button, pay_button, edit_payment_button, cancel_payment_button;
    /**
     * Parsed from the "call_details" argument in onCreateView. Later code reads Amount and
     * Currency from it, and postNonceToServer reads driverID, custID and CallID.
     */
    JSONObject call_details;
    /**
     * Total to charge. It is set from the summed call amounts in onCreateView and overwritten by
     * the manual OK button. The pay button does nothing while it is 0, and postNonceToServer sends
     * it as a float.
     */
    double pay_ammount;
    WebView detailed_payment_webview;
    private GetBraintreeIDTask get_braintree_id_task;
    private BraintreePerformPaymentTask braintree_perform_payment_task;

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() == null)
            return;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Centres the dialog window each time the fragment resumes. getDialog() is used without a
        // null check, so this assumes the fragment is shown as a dialog.
        getDialog().getWindow().setGravity(Gravity.CENTER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("IQTaxi", "onActivityResult PayDialogFragment");
        // handle result of DropInActivity
        if (resultCode == Activity.RESULT_OK) {
            // The Braintree drop-in activity returns the chosen payment method as a parcelable
            // extra. Its nonce is the one-time value the server charges against.
            PaymentMethodNonce paymentMethodNonce = data.getParcelableExtra(BraintreePaymentActivity.EXTRA_PAYMENT_METHOD_NONCE);
            String nonce = paymentMethodNonce.getNonce();
            // send the nonce to your server
            postNonceToServer(nonce);
        }
    }

    public void postNonceToServer(String paymentMethodNonce) {
        Log.i("IQTaxi", "postNonceToServer: " + paymentMethodNonce);
        // A new task per attempt. Its completion reaches this fragment through the
        // BraintreePerformPaymentIF callbacks further down.
        braintree_perform_payment_task = new BraintreePerformPaymentTask(this);
        try {
            // If driverID, custID or CallID is missing, JSONException is thrown before the task
            // runs, so the failure is only logged and no alert appears.
            braintree_perform_payment_task.executeWithToken(getActivity(), paymentMethodNonce, call_details.getString("driverID"), call_details.getString("custID"), call_details.getString("CallID"), "", (float) pay_ammount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.dialog_fragment_pay, container, false);
            manual_input_scroll = (ScrollView) rootView.findViewById(R.id.manual_input_scroll);
            summary_payment_scroll = (ScrollView) rootView.findViewById(R.id.summary_payment_scroll);
            manual_input_linear = (LinearLayout) rootView.findViewById(R.id.manual_input_linear);
            summary_payment_linear = (LinearLayout) rootView.findViewById(R.id.summary_payment_linear);
            manual_input_title = (TextView) rootView.findViewById(R.id.manual_input_title);
            summary_title = (TextView) rootView.findViewById(R.id.summary_title);
            select_tip = (TextView) rootView.findViewById(R.id.select_tip);
            detailed_payment = (TextView) rootView.findViewById(R.id.detailed_payment);
            detailed_payment_webview = (WebView) rootView.findViewById(R.id.detailed_payment_webview);
            pay_amount = (EditText) rootView.findViewById(R.id.pay_amount);
            tip_radio_group = (RadioGroup) rootView.findViewById(R.id.pay_tip_radio_group);
            manual_ok_button = (Button) rootView.findViewById(R.id.manual_ok_button);
            manual_cancel_button = (Button) rootView.findViewById(R.id.manual_cancel_button);
            pay_button = (Button) rootView.findViewById(R.id.pay_button);
            edit_payment_button = (Button) rootView.findViewById(R.id.edit_payment_button);
            cancel_payment_button = (Button) rootView.findViewById(R.id.cancel_payment_button);

            // The WebView only shows the generated fare breakdown HTML. It scrolls vertically
            // inside the dialog's ScrollView.
            detailed_payment_webview.getSettings().setJavaScriptEnabled(true);
            detailed_payment_webview.setClickable(true);
            detailed_payment_webview.setFocusableInTouchMode(true);
            detailed_payment_webview.setHorizontalScrollBarEnabled(false);
            detailed_payment_webview.setVerticalScrollBarEnabled(true);
            detailed_payment_webview.clearCache(true);
            detailed_payment_webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            detailed_payment_webview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Prevent the parent from intercepting touch events.
                    detailed_payment_webview.getParent().requestDisallowInterceptTouchEvent(true);
                    // Returning false leaves the touch to the WebView's own handling, so it can
                    // still scroll after the parent is told not to intercept.
                    return false;
                }
            });

            // Any missing key here or in the amount block below throws JSONException into the
            // outer catch. All later setup is then skipped, including the tip buttons and every
            // click listener, and the bare inflated view is returned.
            call_details = new JSONObject(getArguments().getString("call_details"));    // Λήψη κλήσης

            // Ορίζουμε αρχικά το ποσό της τιμής
            {
                pay_ammount = 0;
                double clear_Amount = call_details.getDouble("Amount");
                double Extras = call_details.getDouble("Extras");
                double Tips = call_details.getDouble("Tips");
                double Wait = call_details.getDouble("Wait");
                double taxes = call_details.getDouble("taxes");
                // For example, Amount 10, Extras 2, Tips 1, Wait 0.5 and taxes 1.5 give 15.0,
                // shown as "15.00" plus the currency. String.format without a Locale uses the
                // device's default, so the decimal separator may be a comma.
                double full_Amount = clear_Amount + Extras + Tips + Wait + taxes;
                pay_ammount = full_Amount;
                String full_Amount_string = String.format("%.2f %s", full_Amount, call_details.getString("Currency"));
                // A zero total means the server sent no fare, so the manual entry panel opens
                // first. Otherwise the breakdown is rendered and the summary panel is shown.
                if (full_Amount == 0) {
                    toggleManual_Payment(0);
                } else {
                    // The breakdown lists tip last, even though Tips is read third. The lines are
                    // joined with "</br>" for the WebView.
                    String sum_amount = String.format("%s: %.2f</br>%s: %.2f</br>%s: %.2f</br>%s: %.2f</br>%s: %.2f</br>",
                            getString(R.string.amount), clear_Amount,
                            getString(R.string.extras), Extras,
                            getString(R.string.wait), Wait,
                            getString(R.string.taxes), taxes,
                            getString(R.string.tip), Tips);
                    String tot_amount = String.format("%s: %s", getString(R.string.total_amount), full_Amount_string);
                    String htmlString = "<html><body style='font-size:large; font-weight: normal;'>%s</br><span style='color:#0067FF;'>%s</span></body></html>";
                    htmlString = String.format(htmlString, sum_amount, tot_amount);
                    // A null base URL is passed with inline HTML, so the page loads no outside
                    // resources.
                    detailed_payment_webview.loadDataWithBaseURL(null, htmlString, "text/html", "UTF-8", null);
                    toggleManual_Payment(1);
                }
            }
            Log.i("IQTaxi", "PayDialogFragment call_details: " + call_details.toString());
            // The transparent window background lets the layout's own background and shape show
            // without the default dialog frame.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().setCanceledOnTouchOutside(true);                                                    // Ορίζουμε ότι αν πατήσουμε έξω αυτό κλείνει

            JSONArray tips_json_array = ServerSettingHandler.tipsArray(getActivity());                // Λήψη tips

            tips = new ArrayList<String>();                                                         // Δημιουργία στοιχειών πηγής tip

            // A null or empty settings array leaves tips empty. In that case no radio buttons are
            // added, and the manual OK button applies a 0 tip.
            if ((tips_json_array != null) && (tips_json_array.length() > 0)) {
                for (int i = 0; i < tips_json_array.length(); i++) {
                    try {
                        tips.add(tips_json_array.getString(i));                                     // Φορτώνουμε την λίστα με τα tips από το JSON
                    } catch (JSONException e) {
                        tips.add("");
                        e.printStackTrace();
                    }
                }
            }

            //Για να κάνουμε pixel convert τα margins των RadioButton του RadioGroup
            Resources r = getResources();
            // Pixel left margin given to every tip radio button below.
            int margin_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    r.getDimension(R.dimen.activity_horizontal_margin),
                    r.getDisplayMetrics());

            // The "0%" choice is added only when the server offers tips. It is checked first, and
            // the loop below moves the check to the first non-empty tip, so "0%" stays selected
            // only if every tip entry is "".
            if (tips.size() > 0) {
                RadioButton rdbtn = new RadioButton(getActivity());

                rdbtn.setId(tips.size());   // past the tips' ids (their indexes); with no id the group would give it one that can equal a tip's
                rdbtn.setText("0%");

                LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                buttonLayoutParams.setMargins(margin_px, 0, 0, 0);

                rdbtn.setLayoutParams(buttonLayoutParams);

                tip_radio_group.addView(rdbtn);                                                     // Προσθήκη του στοιχείου στη λίστα

                rdbtn.setChecked(true);                                                             // Ορίζονται οι επιλογές της λίστας
            }

            Boolean first_checked = false;

            for (int i = 0; i < tips.size(); i++) {                                                 // Συμπλήρωση της λίστας Tip
                if (!tips.get(i).equals("")) {                                                      // Αν έχει καταχωρηθεί να μπει στη λίστα
                    RadioButton rdbtn = new RadioButton(getActivity());                             // Όλα τα tip μπαίνουν στο group
                    // The id is the list index, so it matches tips.get(i). Skipped "" entries
                    // leave gaps, for example ids 0 and 2 when entry 1 could not be read.
                    rdbtn.setId(i);
                    rdbtn.setText(tips.get(i));

                    LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    buttonLayoutParams.setMargins(margin_px, 0, 0, 0);

                    rdbtn.setLayoutParams(buttonLayoutParams);

                    tip_radio_group.addView(rdbtn);                                                 // Προσθήκη του στοιχείου στη λίστα

                    // Checking a later button in the same RadioGroup unchecks the "0%" button, so
                    // the group ends with exactly one selection.
                    if (!first_checked) {                                                            // Επιλέγει από προεπιλογή το πρώτο στοιχείο της λίστας
                        rdbtn.setChecked(true);
                        first_checked = true;
                    }
                }
            }

            // The listener only logs the picked label. The tip is read again from the group when
            // manual OK is pressed.
            tip_radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {                     // Ζητάει από το LIstener να ενημερωθεί όταν αλλάζει η τιμή στην λίστα
                    Log.i("IQTaxi", "Radio clicked:" + checkedId);
                    RadioButton checked_radio = (RadioButton) tip_radio_group.findViewById(checkedId);
                    String checked_text = (String) checked_radio.getText();
                    Log.i("IQTaxi", checked_text);
                }
            });

            pay_button.setOnClickListener(new View.OnClickListener() {                              // Ζητάει από το listener να ενημερωθεί όταν πατάει το pay
                @Override
                public void onClick(View v) {
                    Log.i("IQTaxi", "pay_button_clicked");
                    // A zero total never reaches Braintree. It stays zero when the call had no
                    // fare and no manual amount has been confirmed.
                    if (pay_ammount != 0) {
                        GetBrainTreeID();
                    }
                }
            });

            edit_payment_button.setOnClickListener(new View.OnClickListener() {                                                                            // Ζητάει από το listener να ενημερωθεί όταν πατάει το editPayment Button
                @Override
                public void onClick(View v) {
                    // Returns to the manual entry panel. Any amount typed earlier stays in the
                    // field.
                    toggleManual_Payment(0);
                }
            });

            cancel_payment_button.setOnClickListener(new View.OnClickListener() {                                                                           // Ζητάει από το listener να ενημερωθεί όταν πατάει το CancelPayment Button
                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                }
            });

            manual_ok_button.setOnClickListener(new View.OnClickListener() {                                                                                // Ζητάει από το listener να ενημερωθεί όταν πατάει το ManualPayment Button
                @Override
                public void onClick(View v) {
                    Log.i("IQTaxi", "manual ok clicked");
                    // With an empty field, this alert asks for the cost and nothing else changes.
                    if (pay_amount.getText().length() == 0) {                                                                                               // Αν δεν έχει εισάχθει τιμή το πρόγραμμα ζητάει να γίνει αυτό
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder
                                .setTitle(getResources().getString(R.string.alert))
                                .setMessage(getResources().getString(R.string.enter_cost_of_call))
                                .setNegativeButton(getResources().getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                .setCancelable(false)
                                .create()
                                .show();

                    } else {
                        // Text that is not a number, such as ".", is asked for again like an
                        // empty field.
                        float clear_Amount;
                        try {
                            clear_Amount = Float.parseFloat(pay_amount.getText().toString());                                                          // Ορίζεται ποσό πληρωμής
                        } catch (NumberFormatException e) {
                            pay_amount.setText("");
                            // Calling onClick again with the field now empty falls into the alert
                            // branch above.
                            onClick(v);
                            return;
                        }
                        float tip_per = 0;
                        // Skipped when no tips were loaded, leaving tip_per at 0.
                        if (tips.size() > 0) {
                            // get selected radio button from radioGroup
                            Integer checked_id = tip_radio_group.getCheckedRadioButtonId();
                            // There is always a checked button here, because the "0%" button and
                            // the first tip are checked in setup. Its label minus "%" is parsed as
                            // a float, for example "10%" gives 10 / 100 = 0.1.
                            RadioButton checked_radio = (RadioButton) tip_radio_group.findViewById(checked_id);       // Ορίζεται το ποσοστό του Tip
                            String checked_text = (String) checked_radio.getText();
                            checked_text = checked_text.replace("%", "");
                            tip_per = Float.parseFloat(checked_text) / 100;

                            Log.i("IQTaxi", String.format("tip: %f", tip_per));
                            Log.i("IQTaxi", String.format(Locale.US, "tip: %f", tip_per));
                        }

                        // For example, an amount of 20 with a 10% tip gives 20 × 1.1 = 22.00. The
                        // breakdown shows Amount 20.00 and Tip 2.00.
                        float full_Amount = clear_Amount * (1 + tip_per);
                        // Replaces the server total, so the pay button charges the manual amount
                        // plus tip.
                        pay_ammount = full_Amount;
                        String full_Amount_string = null;
                        try {
                            // If Currency is missing, the string stays null and the total line
                            // prints "null".
                            full_Amount_string = String.format("%.2f %s", full_Amount, call_details.getString("Currency"));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        String sum_amount = String.format("%s: %.2f</br>%s: %.2f</br>",
                                getString(R.string.amount), clear_Amount,
                                getString(R.string.tip), clear_Amount * tip_per);
                        String tot_amount = String.format("%s: %s", getString(R.string.total_amount), full_Amount_string);
                        String htmlString = "<html><body style='font-size:large; font-weight: normal;'>%s</br><span style='color:#0067FF;'>%s</span></body></html>";
                        htmlString = String.format(htmlString, sum_amount, tot_amount);
                        detailed_payment_webview.loadDataWithBaseURL(null, htmlString, "text/html", "UTF-8", null);
                        // The manual result goes through the same summary panel and pay button as
                        // the server-provided fare.
                        toggleManual_Payment(1);
                    }
                }
            });

            manual_cancel_button.setOnClickListener(new View.OnClickListener() {                                                                            // Ζητάει από το listener να ενημερωθεί όταν πατάει το ManualPayment CANCEL Button
                @Override
                public void onClick(View v) {
                    // Only Amount is checked, not the summed total. A call opened in manual mode
                    // because its fare was zero has nothing to return to, so cancel closes the
                    // dialog instead.
                    double clear_Amount = 0;
                    try {
                        clear_Amount = call_details.getDouble("Amount");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (clear_Amount == 0) {
                        getDialog().dismiss();
                    } else {
                        toggleManual_Payment(1);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * 0 shows manual entry and 1 shows the summary, and any other value changes nothing. Both
     * panels stay laid out, and INVISIBLE only hides one, so they keep their space.
     */
    private void toggleManual_Payment(int type) {                                                                                                           // Τοποθετεί την λίστα για payment ή την λίστα για εισαγωγή κατόπιν payment cancel
        switch (type) {
            case 0:
                summary_payment_scroll.setVisibility(View.INVISIBLE);
                manual_input_scroll.setVisibility(View.VISIBLE);
                break;
            case 1:
                manual_input_scroll.setVisibility(View.INVISIBLE);
                summary_payment_scroll.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {                                                                                               // Ορίζει το animation του dialog
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sets the open and close animation on the window before the dialog is shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_fade_in_out_animation;
        return dialog;

    }

    //<editor-fold desc="BraintreeRoutines">
    public void GetBrainTreeID() {                                                                                                                          // Λήψη του BrainTree client token από τον Server
        Log.i("IQTaxi", "GetBrainTreeID");
        get_braintree_id_task = new GetBraintreeIDTask(this);
        // The user's session token authorises the request for a Braintree client token. The answer
        // arrives in GetBraintreeIDTaskCompleted or GetBraintreeIDTaskFailedWithError.
        get_braintree_id_task.executeWithToken(getActivity(), UserProfileHandler.token(getActivity()));
    }

    @Override
    public void GetBraintreeIDTaskCompleted(JSONObject json) {                                                                                              // Εκτέλεση με δεδομένα από την πιο πάνω διαδικασία
        Log.i("IQTaxi", "GetBraintreeIDTaskCompleted: " + json.toString());
        try {
            // The server reply must hold the client token under "BrainTree_ClientID". Without it,
            // JSONException is logged and the drop-in screen never opens.
            String BrainTree_ClientID = json.getString("BrainTree_ClientID");
            Log.i("IQTaxi", BrainTree_ClientID);

            PaymentRequest paymentRequest = new PaymentRequest()
                    .clientToken(BrainTree_ClientID);
            // Started from the fragment, so its result is delivered to this fragment's
            // onActivityResult.
            startActivityForResult(paymentRequest.getIntent(getActivity()), 3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void GetBraintreeIDTaskFailedWithError(String error) {                                                                                           // Εκτέλεση σε περίπτωση αποτυχίας
        // A token failure is only logged. The dialog stays open and pay can be pressed again.
        Log.i("IQTaxi", "GetBraintreeIDTaskFailedWithError: " + error);
    }

    @Override
    public void BraintreePerformPaymentTaskCompleted(JSONObject json) {
        Log.i("IQTaxi", "BraintreePerformPaymentTaskCompleted: " + json.toString());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());              // Ενημερώνει για επιτυχή πληρωμή και ευχαριστεί
        builder
                .setTitle(getResources().getString(R.string.alert))
                .setMessage(getResources().getString(R.string.payment_thanks))
                .setNegativeButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Closes the payment dialog itself once the user acknowledges the
                                // thank-you alert.
                                dismiss();
                            }
                        })
                .setCancelable(false)
                .create()
                .show();
    }

    @Override
    public void BraintreePerformPaymentTaskFailedWithError(String error) {
        Log.i("IQTaxi", "BraintreePerformPaymentTaskFailedWithError: " + error);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());              // Ενημερώνει ότι δεν κατέστη δυνατόν να ολοκληρωθεί η πληρωμή
        builder
                .setTitle(getResources().getString(R.string.alert))
                .setMessage(getResources().getString(R.string.payment_problem))
                .setNegativeButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog closes after a failed payment too, so retrying means
                                // opening it again.
                                dismiss();
                            }
                        })
                .setCancelable(false)
                .create()
                .show();
    }
    //</editor-fold>
}
