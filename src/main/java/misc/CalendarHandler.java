/*
 * Copies server appointments into the device calendar through the CalendarContract provider.
 * save_event inserts a two-hour event into the first calendar the query returns, adds an alert
 * reminder based on the user's interval setting, and records a server-id to event-id mapping
 * through AppointmentsMappingHandler. edit_event looks that mapping up and either updates the
 * event in place or, when no mapping exists, falls back to save_event. delete_event removes the
 * mapped event and then the mapping, so edits and deletes only affect events saved through this
 * class.
 */
package misc;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import definitions.AppointmentsMappingHandler;
import definitions.UserProfileHandler;

import java.util.TimeZone;

public class CalendarHandler {

    public CalendarHandler() {
    }

    public static void save_event(Context context,long app_date_millis,String title,String description,String location_for_calendar,String server_id) {
        // events last two hours
        long startMillis,endMillis;
        startMillis = app_date_millis;
        // 7200 * 1000 = 7,200,000 ms, so an event starting at 10:00 ends at 12:00.
        endMillis = startMillis + 7200*1000;


        String calendar_id = "";

        String projection[] = {"_id", "account_name", "calendar_displayName", "name", "calendar_color"};

        Uri calendars = CalendarContract.Calendars.CONTENT_URI;

        // Calling loadInBackground directly runs the query on the calling thread and returns its
        // cursor.
        CursorLoader calLoader = new CursorLoader(context,calendars,projection,null,null,null);
        Cursor cursor = calLoader.loadInBackground();


        // use the first calendar found
        if (cursor.moveToFirst())
        {
            // Takes the _id of the first calendar row.
            int calIDCol = cursor.getColumnIndex(projection[0]);
            calendar_id = cursor.getString(calIDCol);
        }
        Log.i("IQTaxi", "calendar_id: " + calendar_id);

        // An empty id means the query returned no calendar, so no event, reminder or mapping is
        // created.
        if (!calendar_id.equals(""))
        {
            ContentResolver cr = context.getContentResolver();
            ContentValues values = new ContentValues();
            TimeZone timeZone = TimeZone.getDefault();
            values.put(CalendarContract.Events.DTSTART, startMillis);
            values.put(CalendarContract.Events.DTEND, endMillis);
            // The device's default time zone is stored with the event alongside the start and end
            // times.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
            values.put(CalendarContract.Events.TITLE, title);
            values.put(CalendarContract.Events.DESCRIPTION, description);
            values.put(CalendarContract.Events.CALENDAR_ID, calendar_id);
            values.put(CalendarContract.Events.EVENT_LOCATION, location_for_calendar);

            Uri events_uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);

            // The new event's id is the last segment of the returned URI; it is used for both the
            // reminder and the mapping.
            String eventID = events_uri.getLastPathSegment();

            Log.i("IQTaxi", "Successfully added to calendar");
            Log.i("IQTaxi", "eventID: " + eventID);

            ContentValues reminderValues = new ContentValues();
            reminderValues.put(CalendarContract.Reminders.EVENT_ID, Long.parseLong(events_uri.getLastPathSegment()));
            reminderValues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            // The user's interval setting is parsed as whole minutes, so "30" gives an alert 30
            // minutes before the start; a non-numeric value throws NumberFormatException.
            reminderValues.put(CalendarContract.Reminders.MINUTES, Integer.parseInt(UserProfileHandler.user_interval_time(context)));
            cr.insert(CalendarContract.Reminders.CONTENT_URI, reminderValues);

            Log.i("IQTaxi", "appoinments_map returned: " + AppointmentsMappingHandler.get_map(context));

            // Storing the mapping lets later edit_event and delete_event calls find this event.
            AppointmentsMappingHandler.insert_new(context,server_id,eventID);

        }
        else
        {
            Log.i("IQTaxi", "Failed to add to calendar");
        }

    }

    public static void edit_event(Context context,long app_date_millis,String title,String description,String location_for_calendar,String server_id) {

        // An empty string means no event is mapped to this server id.
        String eventID = AppointmentsMappingHandler.get_calendar_id(context, server_id);

        if (eventID.equals("")) {
            // With no mapping, a new event is created, and save_event also records its mapping.
            save_event(context, app_date_millis, title, description, location_for_calendar, server_id);
        }
        else {

            long startMillis, endMillis;
            startMillis = app_date_millis;
            endMillis = startMillis + 7200 * 1000;

            String calendar_id = "";

            String projection[] = {"_id", "account_name", "calendar_displayName", "name", "calendar_color"};

            Uri calendars = CalendarContract.Calendars.CONTENT_URI;

            CursorLoader calLoader = new CursorLoader(context, calendars, projection, null, null, null);
            Cursor cursor = calLoader.loadInBackground();


            if (cursor.moveToFirst()) {
                int calIDCol = cursor.getColumnIndex(projection[0]);
                calendar_id = cursor.getString(calIDCol);
            }
            Log.i("IQTaxi", "calendar_id: " + calendar_id);

            if (!calendar_id.equals("")) {
                ContentResolver cr = context.getContentResolver();
                ContentValues values = new ContentValues();
                TimeZone timeZone = TimeZone.getDefault();
                values.put(CalendarContract.Events.DTSTART, startMillis);
                values.put(CalendarContract.Events.DTEND, endMillis);
                values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
                values.put(CalendarContract.Events.TITLE, title);
                values.put(CalendarContract.Events.DESCRIPTION, description);
                // The event is moved into whichever calendar the query now returns first.
                values.put(CalendarContract.Events.CALENDAR_ID, calendar_id);
                values.put(CalendarContract.Events.EVENT_LOCATION, location_for_calendar);

                Uri update_uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(eventID));


                // The event keeps its id, so the existing mapping is left as it is.
                int rows = cr.update(update_uri, values, null, null);

                Log.i("IQTaxi", "Rows updated: " + rows);
                Log.i("IQTaxi", "Updated calendar event");
            }
            else {
                Log.i("IQTaxi", "Failed to add to calendar");
            }
        }
    }

    public static void delete_event(Context context,String server_id){

        String eventID = AppointmentsMappingHandler.get_calendar_id(context, server_id);

        // With no mapping, no calendar row is touched.
        if (eventID.equals("")){
            Log.i("IQTaxi", "Obviously user cleared app data");
        }
        else {
            ContentResolver cr = context.getContentResolver();
            ContentValues values = new ContentValues();

            Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(eventID));

            int rows = context.getContentResolver().delete(deleteUri, null, null);

            Log.i("IQTaxi", "Rows deleted: " + rows);

            // The mapping is removed whatever the deleted row count is, including zero when the
            // event no longer exists.
            AppointmentsMappingHandler.delete_server_id(context,server_id);
        }
    }

}
