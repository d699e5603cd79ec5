/*
 * Exercises booking a taxi for later and the appointment list through the UI, then checks three
 * places: the server's Appointments.appointments records, the phone's calendar provider (events
 * and reminders), and the appoinments_map preference that links appointment ids to event ids.
 * Tests reach the list through openAppointments, which logs in, opens the side menu and waits for
 * the listed "Syntagma Square" entry. They book through book(), which types addresses letter by
 * letter, taps geocoder suggestions, moves sliders by touch and sets the date and time picker. The
 * Config qualifier gives a fixed 360 by 640 dp xhdpi screen, and slide() computes its touch
 * positions from view widths on that screen.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.RequestQueue;
import com.example.kostas.iqtaxi.AppointmentsFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import gr.iqs.iqtaxi_azure.R;
import phone.Phone;
import standin.Appointments;

/** Step 8: booking a taxi for later (J25); the list, its filters, rescheduling and cancelling (J26). */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppointmentsTest extends AppTest {

    /**
     * Milliseconds, used for times ahead of now.
     */
    private static final long MINUTE = 60_000L, HOUR = 60 * MINUTE;
    /** Two of the geocoder's addresses (stubs/data/calls.json) as the address fields show them. */
    private static final String ERMOU = "Ermou 10 105 63 Athens,Greece", PIRAEUS = "Akti Miaouli 10 185 38 Piraeus,Greece";

    /** J25: pickup, destination, 2 passengers, two hours ahead: sent, in the phone's calendar, listed. */
    @Test
    public void bookingForLaterIsSentPutInTheCalendarAndListed() throws Exception {
        openAppointments();
        // book returns the millis it picked. The server keeps Address as typed but Destination as
        // the picked geocoder text. The date is cut to the minute with ":00" seconds: a pick at
        // 14:37:52 is sent as "…T14:37:00".
        long at = book("Ermou 10", ERMOU, "Akti Miaouli 10", PIRAEUS, 2 * HOUR);

        JSONObject booked = Appointments.appointments.get(Appointments.appointments.size() - 1);
        assertEquals("Ermou 10", booked.getString("Address"));
        assertEquals(PIRAEUS, booked.getString("Destination"));
        assertEquals(2, booked.getInt("pass_no"));
        assertEquals(minute(at, "yyyy-MM-dd'T'HH:mm") + ":00", booked.getString("date"));

        // The calendar gets one event starting at the picked minute and ending two hours later,
        // plus a 15-minute reminder. appoinments_map maps the appID to that event id as a string.
        List<long[]> events = events();
        assertEquals(1, events.size());
        assertEquals(minute(at, "yyyy/MM/dd HH:mm"), minute(events.get(0)[1], "yyyy/MM/dd HH:mm"));
        assertEquals(2 * HOUR, events.get(0)[2] - events.get(0)[1]);
        assertEquals(String.valueOf(events.get(0)[0]), new JSONObject(pref("appoinments_map")).getString(booked.getString("appID")));
        try (Cursor reminder = query(CalendarContract.Reminders.CONTENT_URI)) {
            assertTrue(reminder.moveToFirst());
            assertEquals(15, reminder.getInt(reminder.getColumnIndex("minutes")));
        }

        // List rows show the date as dd/MM/yyyy HH:mm, with the destination prefixed "Destination:
        // ".
        Phone.waitForText(minute(at, "dd/MM/yyyy HH:mm"), 5000);
        assertNotNull(Phone.find("Destination: " + PIRAEUS));
    }

    /** J25's checks, each shown only when the ones before it pass; an unmatched destination goes as typed. */
    @Test
    public void theFormChecksPickupThenDistanceThenDateAndThePickerWantsFifteenMinutes() throws Exception {
        openAppointments();
        Phone.tapId("appointmentsNewAppointment");
        Phone.tapId("appointmentSaveButton");
        // Only the first failing check shows its error. Here that is the pickup, with destination
        // and date still clear.
        assertErrors(Phone.string("invalid_pickup_address"), null, null);

        address("appointmentPickAddress", "Ermou 10", ERMOU);
        // A destination equal to the pickup counts as invalid, and it is the next error shown.
        address("appointmentDestination", "Ermou 10", ERMOU);
        Phone.tapId("appointmentSaveButton");
        assertErrors(null, Phone.string("invalid_destination_address"), null);

        address("appointmentDestination", "Akti Miaouli 10", PIRAEUS);
        Phone.tapId("appointmentSaveButton");
        assertErrors(null, null, Phone.string("invalid_date"));

        // A touch at x=5 on the date container opens the picker. Ten minutes ahead is under the
        // fifteen-minute minimum, so it gives invalid_date_info and leaves the date empty. Two
        // hours ahead is accepted.
        touch(Phone.view("appointmentDateContainer"), 5);
        pick(System.currentTimeMillis() + 10 * MINUTE);
        Phone.waitForText(Phone.string("invalid_date_info"), 2000);
        Phone.tap(Phone.string("ok"));
        assertEquals("", ((TextView) Phone.view("appointmentDate")).getText().toString());
        pick(System.currentTimeMillis() + 2 * HOUR);
        TextView date = Phone.view("appointmentDate");
        String picked = date.getText().toString();
        assertFalse(picked.isEmpty());
        // a picker cancelled leaves this form's date as it was, also when another form picks later
        touch(Phone.view("appointmentDateContainer"), 5);
        Phone.tapId("date_time_picker_cancel_button");
        assertEquals(picked, date.getText().toString());
        Phone.tapId("appointmentCancelButton");

        // A destination typed but never matched by the geocoder is sent as typed.
        int before = Appointments.appointments.size();
        // A null choice makes address() wait for the field's error instead of a suggestion popup.
        // The booking is still saved with the typed destination.
        book("Ermou 10", ERMOU, "Odos Achilleos 3 & 5", null, 3 * HOUR);
        assertEquals(before + 1, Appointments.appointments.size());
        assertEquals("Odos Achilleos 3 & 5", Appointments.appointments.get(before).getString("Destination"));
        // The date view from the cancelled form keeps its text even though this later form picked
        // another date.
        assertEquals(picked, date.getText().toString());
    }

    /** J25: the taxis follow the passengers, one for each four begun; taxis chosen for fewer raise the passengers and are booked. */
    @Test
    public void theTaxisFollowThePassengersOneForEachFourBegun() throws Exception {
        openAppointments();
        Phone.tapId("appointmentsNewAppointment");
        // The taxis label sits inside appointmentCarsNum. It is looked up again after reopening
        // because the new form has new views.
        TextView taxis = ((View) Phone.view("appointmentCarsNum")).findViewById(R.id.bottomSlidersCarsNumberLabel);
        // Five passengers need ceil(5/4) = 2 taxis.
        slide("appointmentPassengersNum", 5);
        assertEquals(Phone.string("app_taxis") + ": 2", taxis.getText().toString());
        Phone.tapId("appointmentCancelButton");

        Phone.tapId("appointmentsNewAppointment");
        address("appointmentPickAddress", "Ermou 10", ERMOU);
        taxis = ((View) Phone.view("appointmentCarsNum")).findViewById(R.id.bottomSlidersCarsNumberLabel);
        assertNotNull(Phone.find("Passengers: 1"));
        // Choosing two taxis for one passenger raises the passengers to two, and the booking goes
        // out with VehNo "2".
        slide("appointmentCarsNum", 2);
        assertNotNull(Phone.find("Passengers: 2"));
        assertEquals(Phone.string("app_taxis") + ": 2", taxis.getText().toString());
        touch(Phone.view("appointmentDateContainer"), 5);
        pick(System.currentTimeMillis() + 2 * HOUR);
        Phone.tapId("appointmentSaveButton");
        Phone.waitForText(Phone.string("appointment_sent"), 5000);
        assertEquals("2", Appointments.appointments.get(Appointments.appointments.size() - 1).getString("VehNo"));
    }

    /** J26 opened again runs on the same queue; left before its answer, a failed load is not shown. */
    @Test
    public void theListOpenedAgainKeepsItsQueueAndLeftBeforeItsAnswerShowsNothing() {
        openAppointments();
        // queue_request is static. Reopening the list must reuse the same queue object.
        RequestQueue queue = AppointmentsFragment.queue_request;
        Phone.back();
        Phone.tap(Phone.string("side_bar_appointments"));
        assertTrue(Phone.waitFor(() -> Phone.find("Syntagma Square") != null, 5000));
        assertSame(queue, AppointmentsFragment.queue_request);
        Phone.back();

        Held list = hold("client.aspx:call:la_json", "client.aspx", 503, "unavailable");
        Phone.tap(Phone.string("side_bar_appointments"));
        // waitAsked makes sure the list request is in flight before leaving. Once released, the
        // 503 answer arrives after the screen is gone and must show nothing, leaving the side menu
        // in view.
        list.waitAsked();
        Phone.back();
        list.release();
        assertNotNull(Phone.find(Phone.string("side_bar_appointments")));
    }

    /** J26: status and date filters; a processed appointment is refused; moving and cancelling take the event along. */
    @Test
    public void theListFiltersByStatusAndDatesAndAnAppointmentIsMovedAndCancelledWithItsEvent() throws Exception {
        openAppointments();
        // The seeded past appointment was processed: it can't be changed or cancelled.
        Phone.tap(Phone.find("Athinas 2"));
        assertNull(Phone.view("appointment_row_edit"));
        Phone.tapId("appointment_row_cancel");
        Phone.tap(Phone.string("ok"));
        Phone.waitForText(Phone.string("something_went_wrong"), 5000);
        Phone.tap(Phone.string("ok"));

        long at = book("Ermou 10", ERMOU, "Akti Miaouli 10", PIRAEUS, 2 * HOUR);
        String booked = minute(at, "dd/MM/yyyy HH:mm");
        Phone.waitForText(booked, 5000);
        assertNotNull(Phone.find("Syntagma Square"));
        assertNotNull(Phone.find("Athinas 2"));

        // scheduled_only hides the processed entry. An end date one day ahead then also hides
        // "Syntagma Square", while the new booking stays listed.
        Phone.tap(Phone.string("appointments_scheduled_only"));
        assertTrue(Phone.waitFor(() -> Phone.find("Athinas 2") == null, 5000));
        assertNotNull(Phone.waitForText("Syntagma Square", 5000));

        Phone.tapId("appointment_date_to");
        pick(System.currentTimeMillis() + 24 * HOUR);
        assertTrue(Phone.waitFor(() -> Phone.find("Syntagma Square") == null, 5000));
        Phone.waitForText(booked, 5000);

        long eventId = events().get(0)[0];
        Phone.tap(Phone.find(booked));
        Phone.tapId("appointment_row_edit");
        Phone.waitForText(Phone.string("sure_to_edit_appointment"), 2000);
        Phone.tap(Phone.string("ok"));
        long moved = System.currentTimeMillis() + 5 * HOUR;
        pick(moved);
        Phone.waitForText(Phone.string("thank_you"), 5000);
        Phone.tap(Phone.string("ok"));
        Phone.waitForText(minute(moved, "dd/MM/yyyy HH:mm"), 5000);
        // The server already held two appointments, so the new booking is index 2. Moving it
        // changes the date there and also moves the same calendar event, keeping its id.
        assertEquals(minute(moved, "yyyy-MM-dd'T'HH:mm") + ":00", Appointments.appointments.get(2).getString("date"));
        assertEquals(1, events().size());
        assertEquals(eventId, events().get(0)[0]);
        assertEquals(minute(moved, "yyyy/MM/dd HH:mm"), minute(events().get(0)[1], "yyyy/MM/dd HH:mm"));

        Phone.tap(Phone.find(minute(moved, "dd/MM/yyyy HH:mm")));
        Phone.tapId("appointment_row_cancel");
        Phone.waitForText(Phone.string("are_you_sure_delete_appointment"), 2000);
        Phone.tap(Phone.string("ok"));
        // Cancelling removes the server record, its calendar event and its entry in
        // appoinments_map, which becomes "{}".
        Phone.waitForText(Phone.string("appointment_cancelled"), 5000);
        Phone.tap(Phone.string("ok"));
        assertTrue(Phone.waitFor(() -> Phone.find(PIRAEUS) == null, 5000));
        assertEquals(2, Appointments.appointments.size());
        assertTrue(events().isEmpty());
        assertEquals("{}", pref("appoinments_map"));
    }

    /** J10 "later": the call form's picker (who_called 1) and the booking it makes. */
    @Test
    public void theCallFormBooksForLaterThroughThePickerWhichWantsFifteenMinutes() throws Exception {
        loginToMap();
        Phone.waitForText("Aiolou 100 105 64 Athens,Greece", 5000);
        Phone.tapId("map_call_taxi_button");
        Phone.tap(Phone.string("call_taxi_later"));
        // The call form's picker (who_called 1) keeps the same fifteen-minute rule and does not
        // show callTaxiDate after a refused pick.
        pick(System.currentTimeMillis() + 10 * MINUTE);
        Phone.waitForText(Phone.string("invalid_date_info"), 2000);
        Phone.tap(Phone.string("ok"));
        assertNull(Phone.view("callTaxiDate"));
        long at = System.currentTimeMillis() + 2 * HOUR;
        pick(at);
        // An accepted pick closes the picker and shows the date as yyyy/MM/dd HH:mm in the call
        // form.
        Phone.waitForText(minute(at, "yyyy/MM/dd HH:mm"), 2000);
        assertNull(Phone.view("datePicker"));

        Phone.tapId("callTaxiConfirmButton");
        Phone.waitForText(Phone.string("appointment_sent"), 5000);
        JSONObject booked = Appointments.appointments.get(Appointments.appointments.size() - 1);
        assertEquals("Aiolou 100", booked.getString("Address"));
        assertEquals(minute(at, "yyyy-MM-dd'T'HH:mm") + ":00", booked.getString("date"));
        assertEquals(1, events().size());
        assertEquals(minute(at, "yyyy/MM/dd HH:mm"), minute(events().get(0)[1], "yyyy/MM/dd HH:mm"));
    }

    /** Logs in and opens the side menu's appointments; waits for the list. */
    private static void openAppointments() {
        loginToMap();
        openSideMenu();
        Phone.tap(Phone.string("side_bar_appointments"));
        // The list counts as loaded once the progress bar is gone and the "Syntagma Square" entry
        // is shown.
        assertTrue(Phone.waitFor(() -> Phone.view("appointments_progress_bar") == null && Phone.find("Syntagma Square") != null, 5000));
    }

    /**
     * Books from the list's "new appointment" form: pickup, destination (picked from the
     * geocoder's answers, or left as typed when choice is null), 2 passengers, a date ahead.
     */
    private static long book(String pickup, String pickupChoice, String destination, String destinationChoice, long ahead) {
        Phone.tapId("appointmentsNewAppointment");
        address("appointmentPickAddress", pickup, pickupChoice);
        address("appointmentDestination", destination, destinationChoice);
        slide("appointmentPassengersNum", 2);
        assertNotNull(Phone.find("Passengers: 2"));
        touch(Phone.view("appointmentDateContainer"), 5);
        long at = System.currentTimeMillis() + ahead;
        pick(at);
        Phone.tapId("appointmentSaveButton");
        Phone.waitForText(Phone.string("appointment_sent"), 5000);
        Phone.tap(Phone.string("ok"));
        return at;
    }

    /** Sets a slider of the form to its n-th item with a finger that lands a little past it, so that the slider snaps. */
    private static void slide(String sliderId, int n) {
        // Items are 100 units apart on the seek bar, and the touch lands 20 units past item n. For
        // example, with max 400 and a 300 px track, n=2 lands 300*120/400 = 90 px past the left
        // padding.
        SeekBar slider = ((View) Phone.view(sliderId)).findViewById(R.id.sliderSeekbar);
        touch(slider, slider.getPaddingLeft() + (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()) * (100f * (n - 1) + 20) / slider.getMax());
    }

    /** Types into an address field letter by letter, then taps the geocoder's answer (if any). */
    private static void address(String fieldId, String text, String choice) {
        // The field is cleared, then one letter at a time is appended with a 30 ms run after each,
        // so the text watcher sees typing. With a choice, the suggestion popup must appear, and
        // after the tap the field holds exactly that text.
        AutoCompleteTextView field = ((View) Phone.view(fieldId)).findViewById(R.id.locationSearchSearchEditText);
        field.requestFocus();
        field.setText("");
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
            Phone.run(30);
        }
        if (choice == null) {
            assertTrue(Phone.waitFor(() -> field.getError() != null, 5000));
        } else {
            assertTrue(Phone.waitFor(field::isPopupShowing, 5000));
            Phone.tap(Phone.find(choice));
            assertEquals(choice, field.getText().toString());
        }
    }

    /** A finger on the view (DOWN and UP at x). */
    private static void touch(View v, float x) {
        // Sends DOWN then UP at the same x, at half the view's height, each with a fresh event
        // time. The event is recycled after dispatch, and 100 ms of run lets the click act.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            MotionEvent event = MotionEvent.obtain(now, now, action, x, v.getHeight() / 2f, 0);
            v.dispatchTouchEvent(event);
            event.recycle();
        }
        Phone.run(100);
    }

    /** Sets the open date and time picker to the minute of millis and taps its OK. */
    private static void pick(long millis) {
        // Calendar.MONTH is 0-based, as DatePicker.updateDate expects. Seconds are dropped because
        // the picker works in minutes.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        DatePicker date = Phone.view("datePicker");
        TimePicker time = Phone.view("timePicker");
        date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        time.setHour(c.get(Calendar.HOUR_OF_DAY));
        time.setMinute(c.get(Calendar.MINUTE));
        Phone.tapId("date_time_picker_ok_button");
    }

    private static void assertErrors(String pickup, String destination, String date) {
        // A null argument means that field must show no error. str turns the CharSequence error
        // into a String so assertEquals compares text.
        assertEquals(pickup, str(((View) Phone.view("appointmentPickAddress")).<TextView>findViewById(R.id.locationSearchSearchEditText).getError()));
        assertEquals(destination, str(((View) Phone.view("appointmentDestination")).<TextView>findViewById(R.id.locationSearchSearchEditText).getError()));
        assertEquals(date, str(((TextView) Phone.view("appointmentDate")).getError()));
    }

    private static String str(CharSequence s) {
        return s == null ? null : s.toString();
    }

    private static String minute(long millis, String format) {
        // Locale.US keeps the digits ASCII. The phone's default time zone matches the one the app
        // formats with.
        return new SimpleDateFormat(format, Locale.US).format(new Date(millis));
    }

    private static Cursor query(android.net.Uri uri) {
        // Every column and every row of the provider's table. The caller closes the cursor.
        return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
    }

    /** The phone calendar's events: {id, dtstart, dtend}. */
    private static List<long[]> events() {
        // Reads _id, dtstart and dtend of every event, in the provider's order.
        List<long[]> out = new ArrayList<>();
        try (Cursor c = query(CalendarContract.Events.CONTENT_URI)) {
            while (c.moveToNext()) {
                out.add(new long[]{c.getLong(c.getColumnIndex("_id")), c.getLong(c.getColumnIndex("dtstart")), c.getLong(c.getColumnIndex("dtend"))});
            }
        }
        return out;
    }
}
