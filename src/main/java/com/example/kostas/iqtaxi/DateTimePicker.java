/*
 * Shows a dialog with a date spinner and a time picker and, on OK, sends the picked moment to a
 * caller chosen by the integer argument "who_called". Cases 1 and 4 and the default case reject a
 * time less than 15 minutes ahead with an alert and leave the dialog open. Case 1 stores the time
 * for CallTaxiDialogFragment, and case 4 hands it to AppointmentsFragment.edit_appointment. Cases
 * 2 and 3 write formatted text into AppointmentsFragment's static fields without that check.
 * showForEditText drives the default case: it registers a local broadcast receiver before showing
 * the dialog, the OK click broadcasts the epoch, and the receiver fills the EditText and dismisses
 * the dialog.
 */
package com.example.kostas.iqtaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import definitions.ServerSettingHandler;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Fragment with DateTime Picker
 */

public class DateTimePicker extends DialogFragment{
    /**
     * Tag under which the dialog is added to the activity's fragment manager.
     */
    private static final String FRAGMENT_TAG = "datetimePicker";
    /**
     * Action shared by the sender in the default case and every receiver registered through
     * showForEditText.
     */
    private static final String DATE_PICKED_ACTION = "DateTimePicker.DATE_PICKED_ACTION";
    /**
     * Key of the long extra holding the picked time in epoch milliseconds.
     */
    private static final String DATE_TIME_EXTRA = "DateTimePicker.EXTRA.DATE_TIME_EXTRA";

    DatePicker datePicker;
    TimePicker timePicker;
    View rootView;
    /**
     * Default shared preferences, assigned in onCreateView and used only in case 1.
     */
    SharedPreferences shared_preferences;

    /**
     * Set only by registerReceiver; it stays null when the dialog is shown any other way, and
     * onDismiss then does nothing extra.
     */
    private BroadcastReceiver receiver;

    /**
     * Zero-padded parts of the last pick, overwritten on every accepted OK click.
     */
    String year_str, month_str, day_str, hour_str, minutes_str;

    // Shows the picker and writes the picked date/time into the given EditText.
    public static void showForEditText(final Activity activity, final EditText editText) {
        // The receiver below refers to this instance so it can dismiss the dialog once the date
        // arrives.
        final DateTimePicker newFragment = new DateTimePicker();

        // Registered before show() so the receiver already exists when the OK click broadcasts.
        newFragment.registerReceiver(activity, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Falls back to the current time if the extra is absent.
                long dateTime = intent.getLongExtra(DATE_TIME_EXTRA, System.currentTimeMillis());

                GregorianCalendar calendar = new GregorianCalendar();
                calendar.setTimeInMillis(dateTime);

                // Unregisters itself first, so this receiver handles at most one pick.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);

                // broadcast received... let's set the data
                String date = String.format(Locale.US,"%04d/%02d/%02d %02d:%02d",
                        calendar.get(GregorianCalendar.YEAR),
                        calendar.get(GregorianCalendar.MONTH)+1,
                        calendar.get(GregorianCalendar.DAY_OF_MONTH),
                        calendar.get(GregorianCalendar.HOUR_OF_DAY),
                        calendar.get(GregorianCalendar.MINUTE)
                );

                editText.setText(date);
                // The default case of the OK handler does not dismiss the dialog, so closing it
                // after a pick is left to this receiver.
                newFragment.dismiss();
            }
        });

        Bundle extras = new Bundle();
        // An empty Bundle has no "who_called" key, so onCreateView reads 0 and the OK click takes
        // the default case.
        newFragment.setArguments(extras);
        newFragment.show(activity.getFragmentManager(), FRAGMENT_TAG);
    }

    // Empty constructor...
    public DateTimePicker(){}


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Arguments must have been set before the dialog is shown, as showForEditText does, or
        // getArguments() returns null. A missing key gives 0.
        final int who_called = getArguments().getInt("who_called", 0);

        rootView = inflater.inflate(R.layout.dialog_fragment_date_time_picker, container, false);

        datePicker = (DatePicker) rootView.findViewById(R.id.datePicker);
        // Leaves only the spinners, without the calendar view.
        datePicker.setCalendarViewShown(false);

        timePicker = (TimePicker) rootView.findViewById(R.id.timePicker);

        Button ok_but = (Button) rootView.findViewById(R.id.date_time_picker_ok_button);
        ok_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The server date format is read on every OK click, and lowercased on the next
                // line so the placeholder replacements below match it whatever its case.
                String date_format = ServerSettingHandler.dateFormat(getActivity());
                String date_with_format = date_format.toLowerCase();
                int year = datePicker.getYear();
                // Zero-based: the third month gives 2 here. It is passed to Calendar.set unchanged
                // and is only raised by one later, for display.
                int month = datePicker.getMonth();
                int day = datePicker.getDayOfMonth();
                // Hour in 24-hour form, 0 to 23.
                int hour = timePicker.getCurrentHour();
                int minutes = timePicker.getCurrentMinute();

                Calendar calendar = Calendar.getInstance();
                // set() leaves the seconds and milliseconds at the current time's values, so the
                // epoch is not on a whole minute.
                calendar.set(year, month, day, hour, minutes);
                long epoch = calendar.getTimeInMillis();
                // Worked example: at 10:00:30, picking 10:15 gives an epoch of 10:15:30 because
                // the seconds carry over. The difference is exactly 900 000 ms and passes, while
                // picking 10:14 fails.
                long now = System.currentTimeMillis();
                // picked time must be at least 15 minutes ahead
                boolean minutes_15_inequality = epoch - now >= 900_000;

                // Each case uses the same year, month, day, hour and minutes read above, but
                // delivers them to a different place.
                switch (who_called){
                    case 1: // call taxi appointment
                        if (minutes_15_inequality) {
                            // Raised only after the epoch has been computed, so Calendar always
                            // received the zero-based month.
                            month = month + 1;
                            // The accepted moment is kept in epoch milliseconds under
                            // "appointment_epoch" in the default preferences.
                            shared_preferences.edit().putLong("appointment_epoch", epoch).apply();

                            Log.i("DateTime Picker", String.valueOf(year)+" "+String.valueOf(month)+" "+String.valueOf(day)+" "+String.valueOf(hour)+" "+String.valueOf(minutes));
                            Log.i("DateTime Picker", String.format(Locale.US, "epoch: %d", epoch));
                            year_str = String.format(Locale.US, "%d", year);
                            // Pads to two digits: 7 becomes "07", 12 stays "12". The same padding
                            // is used for day, hour and minutes.
                            if (month < 10)
                                month_str = String.format(Locale.US, "0%d", month);
                            else
                                month_str = String.format(Locale.US, "%d", month);
                            if (day < 10)
                                day_str = String.format(Locale.US, "0%d", day);
                            else
                                day_str = String.format(Locale.US, "%d", day);
                            if (hour < 10)
                                hour_str = String.format(Locale.US, "0%d", hour);
                            else
                                hour_str = String.format(Locale.US, "%d", hour);
                            if (minutes < 10)
                                minutes_str = String.format(Locale.US, "0%d", minutes);
                            else
                                minutes_str = String.format(Locale.US, "%d", minutes);

                            // The placeholders are replaced in the lowercased server format, so
                            // "mm" stands for the month here. Example: day 5 and month 3 turn
                            // "dd/mm/yyyy" into "05/03/" followed by the four-digit year.
                            date_with_format = date_with_format.replace("dd", day_str);
                            date_with_format = date_with_format.replace("mm", month_str);
                            date_with_format = date_with_format.replace("yyyy", year_str);

                            // Uses a fixed year/month/day hour:minute:second layout with seconds
                            // "00", whatever the server format. The result is written into a
                            // static field of CallTaxiDialogFragment.
                            CallTaxiDialogFragment.call_taxi_date_variable = String.format(Locale.US, "%s/%s/%s %s:%s:%s", year_str, month_str, day_str, hour_str, minutes_str, "00");

                            DateTimePicker.this.dismiss();

                        } else {

                            // An alert whose OK button does nothing. The picker stays open so
                            // another time can be chosen, and setCancelable(false) makes OK the
                            // only way to close the alert.
                            AlertDialog.Builder callTaxiAlertDialog = new AlertDialog.Builder(getActivity());
                            callTaxiAlertDialog.setTitle(getResources().getString(R.string.invalid_date))
                                    .setMessage(getResources().getString(R.string.invalid_date_info))
                                    .setPositiveButton(getResources().getText(R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            })
                                    .setCancelable(false)
                                    .create()
                                    .show();
                        }
                        break;

                    // No 15-minute check here, so past times are accepted for this filter.
                    case 2: // Appointments fragment, date from

                        month = month + 1;

                        Log.i("DateTime Picker", String.valueOf(year)+" "+String.valueOf(month)+" "+String.valueOf(day)+" "+String.valueOf(hour)+" "+String.valueOf(minutes));
                        Log.i("DateTime Picker", String.format(Locale.US, "epoch: %d", epoch));

                        year_str =  String.format(Locale.US, "%d", year);
                        if (month < 10)
                            month_str = String.format(Locale.US,"0%d", month);
                        else
                            month_str = String.format(Locale.US, "%d", month);
                        if (day < 10)
                            day_str = String.format(Locale.US, "0%d", day);
                        else
                            day_str = String.format(Locale.US, "%d", day);
                        if (hour < 10)
                            hour_str = String.format(Locale.US, "0%d", hour);
                        else
                            hour_str = String.format(Locale.US, "%d", hour);
                        if (minutes < 10)
                            minutes_str = String.format(Locale.US, "0%d", minutes);
                        else
                            minutes_str = String.format(Locale.US, "%d", minutes);

                        date_with_format = date_with_format.replace("dd", day_str);
                        date_with_format = date_with_format.replace("mm", month_str);
                        date_with_format = date_with_format.replace("yyyy", year_str);

                        // Appends the time as "HH:mm" after the formatted date, separated by a
                        // space.
                        date_with_format = String.format(Locale.US, "%s %s:%s", date_with_format, hour_str, minutes_str);
                        AppointmentsFragment.appointment_date_from.setText(date_with_format);
                        // Keeps a fixed-layout copy with seconds "00" next to the displayed text.
                        AppointmentsFragment.appointment_date_from_variable = String.format(Locale.US, "%s/%s/%s %s:%s:%s", year_str, month_str, day_str, hour_str, minutes_str, "00");
                        // Setting the opposite of the current value always changes the state,
                        // whichever it was.
                        AppointmentsFragment.visible_or_not.setChecked(!(AppointmentsFragment.visible_or_not.isChecked()));
                        DateTimePicker.this.dismiss();

                        break;

                    // Mirrors case 2, writing to the "date to" fields instead.
                    case 3: // Appointments fragment, date to

                        month = month + 1;

                        Log.i("DateTime Picker", String.valueOf(year)+" "+String.valueOf(month)+" "+String.valueOf(day)+" "+String.valueOf(hour)+" "+String.valueOf(minutes));
                        Log.i("DateTime Picker", String.format(Locale.US, "epoch: %d", epoch));

                        year_str =  String.format(Locale.US, "%d", year);
                        if (month < 10)
                            month_str = String.format(Locale.US,"0%d", month);
                        else
                            month_str = String.format(Locale.US, "%d", month);
                        if (day < 10)
                            day_str = String.format(Locale.US, "0%d", day);
                        else
                            day_str = String.format(Locale.US, "%d", day);
                        if (hour < 10)
                            hour_str = String.format(Locale.US, "0%d", hour);
                        else
                            hour_str = String.format(Locale.US, "%d", hour);
                        if (minutes < 10)
                            minutes_str = String.format(Locale.US, "0%d", minutes);
                        else
                            minutes_str = String.format(Locale.US, "%d", minutes);

                        date_with_format = date_with_format.replace("dd", day_str);
                        date_with_format = date_with_format.replace("mm", month_str);
                        date_with_format = date_with_format.replace("yyyy", year_str);

                        date_with_format = String.format(Locale.US, "%s %s:%s", date_with_format, hour_str, minutes_str);
                        AppointmentsFragment.appointment_date_to.setText(date_with_format);
                        AppointmentsFragment.appointment_date_to_variable = String.format(Locale.US, "%s/%s/%s %s:%s:%s", year_str, month_str, day_str, hour_str, minutes_str, "00");
                        AppointmentsFragment.visible_or_not.setChecked(!(AppointmentsFragment.visible_or_not.isChecked()));
                        DateTimePicker.this.dismiss();

                        break;

                    // Accepted only when the 15-minute check passes, like case 1.
                    case 4: // edit current appointment
                        if (minutes_15_inequality) {

                            month = month + 1;

                            Log.i("DateTime Picker", String.valueOf(year)+" "+String.valueOf(month)+" "+String.valueOf(day)+" "+String.valueOf(hour)+" "+String.valueOf(minutes));
                            Log.i("DateTime Picker", String.format(Locale.US, "epoch: %d", epoch));

                            year_str =  String.format(Locale.US, "%d", year);
                            if (month < 10)
                                month_str = String.format(Locale.US,"0%d", month);
                            else
                                month_str = String.format(Locale.US, "%d", month);
                            if (day < 10)
                                day_str = String.format(Locale.US, "0%d", day);
                            else
                                day_str = String.format(Locale.US, "%d", day);
                            if (hour < 10)
                                hour_str = String.format(Locale.US, "0%d", hour);
                            else
                                hour_str = String.format(Locale.US, "%d", hour);
                            if (minutes < 10)
                                minutes_str = String.format(Locale.US, "0%d", minutes);
                            else
                                minutes_str = String.format(Locale.US, "%d", minutes);

                            // Unlike cases 1 to 3, this string has no seconds part.
                            final String new_date = String.format(Locale.US, "%s/%s/%s %s:%s", year_str, month_str, day_str, hour_str, minutes_str);

                            // The activity and the fixed-layout string are handed to
                            // AppointmentsFragment.
                            AppointmentsFragment.edit_appointment(getActivity(), new_date);
                            DateTimePicker.this.dismiss();

                        } else {

                            AlertDialog.Builder callTaxiAlertDialog = new AlertDialog.Builder(getActivity());
                            callTaxiAlertDialog.setTitle(getResources().getString(R.string.invalid_date))
                                    .setMessage(getResources().getString(R.string.invalid_date_info))
                                    .setPositiveButton(getResources().getText(R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            })
                                    .setCancelable(false)
                                    .create()
                                    .show();
                        }
                        break;

                    default:
                        // The same test as minutes_15_inequality: at least 900 000 ms, that is 15
                        // minutes, ahead.
                        if (epoch - now >= 900_000) {
                            Intent intent = new Intent();
                            intent.setAction(DATE_PICKED_ACTION);
                            intent.putExtra(DATE_TIME_EXTRA, epoch);

                            // Delivered within the app only to receivers registered for
                            // DATE_PICKED_ACTION. The dialog stays up until such a receiver
                            // dismisses it.
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                        } else {

                            AlertDialog.Builder callTaxiAlertDialog = new AlertDialog.Builder(getActivity());
                            callTaxiAlertDialog.setTitle(getResources().getString(R.string.invalid_date))
                                    .setMessage(getResources().getString(R.string.invalid_date_info))
                                    .setPositiveButton(getResources().getText(R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            })
                                    .setCancelable(false)
                                    .create()
                                    .show();
                        }

                        break;
                }

            }
        });

        Button cancel_but = (Button) rootView.findViewById(R.id.date_time_picker_cancel_button);
        cancel_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("DateTime Picker", "Cancel Clicked");
                // Dismissing also runs onDismiss, which unregisters any receiver set by
                // showForEditText.
                DateTimePicker.this.dismiss();
            }
        });

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base class builds the dialog, and DialogFragment sets its content view only later,
        // so the no-title feature can still be requested here.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Animation style used when the dialog window appears and disappears.
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The parent class runs its own dismiss handling first.
        super.onDismiss(dialog);
        // A picker cancelled or closed without a pick lets go of its field, so a later pick is
        // not written there too.
        if (receiver != null)
            LocalBroadcastManager.getInstance(((Dialog) dialog).getContext()).unregisterReceiver(receiver);
    }

    /**
     * Keeps the receiver so onDismiss can unregister it. LocalBroadcastManager works on the
     * application context, so the dialog context used in onDismiss reaches the same manager as the
     * activity used here.
     */
    private void registerReceiver(final Activity activity, BroadcastReceiver receiver) {
        this.receiver = receiver;

        LocalBroadcastManager.getInstance(activity).registerReceiver(this.receiver, new IntentFilter(DATE_PICKED_ACTION));
    }
}
