/*
 * Serves calendar rows from an in-memory SQLite database seeded with one calendar, id 1. Query,
 * update and delete narrow the selection to the id that ends the uri. Deleting events first
 * deletes their reminders.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

/**
 * STAND-IN for the phone's calendar (Android's Calendar provider, authority com.android.calendar),
 * as the app's CalendarHandler uses it: one local calendar, and the events and reminders the app
 * adds, moves and deletes. An in-memory SQLite database, values always passed as parameters.
 * Tables "calendars", "events", "reminders" (content://com.android.calendar/<table>[/<id>]); as on
 * a phone, an event needs a calendar, a start and a time zone, and deleting it deletes its
 * reminders.
 */
public class PhoneCalendar extends ContentProvider {

    private SQLiteDatabase db;

    /** Puts the calendar on the phone (Phone.boot). */
    public static void install() {
        Robolectric.setupContentProvider(PhoneCalendar.class, CalendarContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT,"
                        + " calendar_displayName TEXT, name TEXT, calendar_color INTEGER, visible INTEGER)");
                d.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL,"
                        + " dtstart INTEGER NOT NULL, dtend INTEGER, eventTimezone TEXT NOT NULL, title TEXT,"
                        + " description TEXT, eventLocation TEXT)");
                d.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL,"
                        + " method INTEGER, minutes INTEGER)");
                ContentValues calendar = new ContentValues();
                calendar.put("_id", 1);
                calendar.put("account_name", "phone");
                calendar.put("account_type", CalendarContract.ACCOUNT_TYPE_LOCAL);
                calendar.put("calendar_displayName", "Calendar");
                calendar.put("name", "Calendar");
                calendar.put("calendar_color", 0xff3f51b5);
                calendar.put("visible", 1);
                d.insert("calendars", null, calendar);
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int from, int to) {
            }
        }.getWritableDatabase();
        return true;
    }

    private static String table(Uri uri) {
        String table = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        // Only these three tables are served, so uris that Android's Calendar provider accepts,
        // such as instances or attendees, throw IllegalArgumentException here.
        if (!table.equals("calendars") && !table.equals("events") && !table.equals("reminders")) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return table;
    }

    /** The selection, narrowed to the row whose id ends the uri. */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        return selection == null ? "_id=?" : "(" + selection + ") AND _id=?";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) {
            return selectionArgs;
        }
        String[] args = selectionArgs == null ? new String[1] : java.util.Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
        args[args.length - 1] = String.valueOf(ContentUris.parseId(uri));
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        // Android's provider also rejects an event that has neither dtend nor duration, but only
        // these three columns are checked here.
        if (table.equals("events") && (values.get("calendar_id") == null || values.get("dtstart") == null
                || values.get("eventTimezone") == null)) {
            throw new IllegalArgumentException("an event needs calendar_id, dtstart and eventTimezone");
        }
        long id = db.insertOrThrow(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rows = db.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        String where = where(uri, selection);
        String[] args = args(uri, selectionArgs);
        if (table.equals("events")) {
            db.delete("reminders", "event_id IN (SELECT _id FROM events" + (where == null ? "" : " WHERE " + where) + ")", args);
        }
        int rows = db.delete(table, where, args);
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every uri, where Android's Calendar provider returns a MIME type.
        return null;
    }
}
