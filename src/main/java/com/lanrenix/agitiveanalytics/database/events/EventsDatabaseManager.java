/*
 * Stores analytics events in the Events table, each tagged with the database ID of a requests
 * space, and reads or deletes them in batches ordered by timestamp, oldest first. One instance is
 * created lazily through getEventsDatabaseManager, and every public method is synchronized on it.
 * getEvents and removeEvents first call hasEvents and throw when the space has no rows.
 * removeEvents collects IDs with the same filter, order and limit that getEvents uses, then
 * deletes them with an IN clause. Arguments are kept as JSON text and timestamps as epoch
 * milliseconds, and both are turned back into objects when read.
 */
package com.lanrenix.agitiveanalytics.database.events;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanrenix.agitiveanalytics.database.DatabaseManager;
import com.lanrenix.agitiveanalytics.exceptions.LanrenixAnalyticsException;
import com.lanrenix.agitiveanalytics.objects.Event;
import com.lanrenix.agitiveanalytics.objects.Events;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class EventsDatabaseManager extends DatabaseManager {

    /**
     * Produces "CREATE TABLE Events (ID INTEGER PRIMARY KEY, Category TEXT NOT NULL, …,
     * RequestsSpaceID INTEGER REFERENCES RequestsSpaces(ID) ON DELETE CASCADE)";
     * DatabaseManager.onCreate runs it.
     */
    public static final String SQL_COMMAND_CREATE_TABLE =
            "CREATE TABLE " + EventsTable.TABLE_NAME + " (" +
            EventsTable.COLUMN_NAME_ID + " " + EventsTable.COLUMN_TYPE_ID + ", " +
            EventsTable.COLUMN_NAME_CATEGORY + " " + EventsTable.COLUMN_TYPE_CATEGORY + ", " +
            EventsTable.COLUMN_NAME_ACTION + " " + EventsTable.COLUMN_TYPE_ACTION + ", " +
            EventsTable.COLUMN_NAME_LABEL + " " + EventsTable.COLUMN_TYPE_LABEL + ", " +
            EventsTable.COLUMN_NAME_ARGUMENTS + " " + EventsTable.COLUMN_TYPE_ARGUMENTS + ", " +
            EventsTable.COLUMN_NAME_TIMESTAMP + " " + EventsTable.COLUMN_TYPE_TIMESTAMP + ", " +
            EventsTable.COLUMN_NAME_REQUESTS_SPACE_DATABASE_ID + " " + EventsTable.COLUMN_TYPE_REQUESTS_SPACE_DATABASE_ID +
            ")";

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance; the
     * context from the first call is kept and later contexts are ignored.
     */
    public static synchronized EventsDatabaseManager getEventsDatabaseManager(Context context) {
        if (EventsDatabaseManager.sEventsDatabaseManager == null) {
            EventsDatabaseManager.sEventsDatabaseManager = new EventsDatabaseManager(context);
        }

        return EventsDatabaseManager.sEventsDatabaseManager;
    }

    /**
     * arguments and timestamp must be non-null, since toString and getTime are called on them; the
     * row ID assigned by SQLite is not returned.
     */
    public synchronized void addEvent(String category, String action, String label, JSONObject arguments, Date timestamp, long requestsSpaceDatabaseID) {
        super.getWritableDatabase().beginTransaction();
        ContentValues contentValues =
                createEventContentValue(category, action, label, arguments, timestamp, requestsSpaceDatabaseID);
        super.getWritableDatabase().insert(EventsTable.TABLE_NAME, null, contentValues);
        super.getWritableDatabase().setTransactionSuccessful();
        super.getWritableDatabase().endTransaction();
    }

    /**
     * Returns up to limit events for the space, oldest timestamp first; for example limit 50 with
     * 120 stored events yields the 50 oldest. SQLite treats a negative LIMIT as no limit. Throws
     * LanrenixAnalyticsException when the space has no events, and JSONException if a stored
     * Arguments value does not parse.
     */
    public synchronized Events getEvents(long requestsSpaceDatabaseID, int limit) throws LanrenixAnalyticsException, JSONException {
        if (!this.hasEvents(requestsSpaceDatabaseID)) {
            throw new LanrenixAnalyticsException("No events for requests space: " + String.valueOf(requestsSpaceDatabaseID));
        }

        super.getReadableDatabase().beginTransaction();
        String[] selectionArgs = new String[]{ String.valueOf(requestsSpaceDatabaseID) };
        String limitString = String.valueOf(limit);
        Cursor cursor =
                super.getReadableDatabase().query(
                        EventsTable.TABLE_NAME,
                        null,
                        EventsTable.COLUMN_NAME_REQUESTS_SPACE_DATABASE_ID + " = ?",
                        selectionArgs,
                        null,
                        null,
                        EventsTable.COLUMN_NAME_TIMESTAMP + " ASC",
                        limitString
                );
        // All rows are turned into Event objects before the cursor is closed, because the cursor
        // cannot be read afterwards.
        Events events = createEvents(cursor);
        cursor.close();
        super.getReadableDatabase().setTransactionSuccessful();
        super.getReadableDatabase().endTransaction();
        return events;
    }

    /**
     * Deletes the same oldest limit rows that getEvents with the same arguments selects, so a
     * caller can send a batch and then remove it. It throws when the space has no events.
     */
    public synchronized void removeEvents(long requestsSpaceDatabaseID, int limit) throws LanrenixAnalyticsException {
        if (!this.hasEvents(requestsSpaceDatabaseID)) {
            throw new LanrenixAnalyticsException("No events for requests space: " + String.valueOf(requestsSpaceDatabaseID));
        }

        super.getWritableDatabase().beginTransaction();
        // The ID lookup runs inside the write transaction, so the IDs and the delete see the same
        // table state.
        ArrayList<Long> eventsDatabaseIDs =
                this.getEventsDatabaseIDs(requestsSpaceDatabaseID, limit);
        // One placeholder per ID; for IDs [4, 7, 9] this gives "ID IN (?, ?, ?)" with values {"4",
        // "7", "9"}.
        String whereCommand =
                this.createEventsIDsInRangeWhereCommand(eventsDatabaseIDs.size());
        String[] whereCommandValues =
                this.createEventsIDsInRangeWhereValues(eventsDatabaseIDs);
        super.getWritableDatabase().delete(
                EventsTable.TABLE_NAME,
                whereCommand,
                whereCommandValues
        );
        super.getWritableDatabase().setTransactionSuccessful();
        super.getWritableDatabase().endTransaction();
    }

    /**
     * LIMIT 1 keeps the count at 0 or 1, so the check does not scan every matching row.
     */
    public synchronized boolean hasEvents(long requestsSpaceDatabaseID) {
        super.getReadableDatabase().beginTransaction();
        String[] columns = new String[]{ EventsTable.COLUMN_NAME_ID };
        String[] selectionArgs = new String[]{ String.valueOf(requestsSpaceDatabaseID) };
        Cursor cursor =
                super.getReadableDatabase().query(EventsTable.TABLE_NAME, columns, EventsTable.COLUMN_NAME_REQUESTS_SPACE_DATABASE_ID + " = ?", selectionArgs, null, null, null, "1");
        boolean hasEvents = cursor.getCount() == 1;
        cursor.close();
        super.getReadableDatabase().setTransactionSuccessful();
        super.getReadableDatabase().endTransaction();
        return hasEvents;
    }

    /**
     * For length 3 the loop appends "?", ", ?", ", ?", giving "ID IN (?, ?, ?)"; the comma goes
     * only before entries after the first.
     */
    private String createEventsIDsInRangeWhereCommand(int length) {
        StringBuilder whereCommandString = new StringBuilder();
        whereCommandString.append(EventsTable.COLUMN_NAME_ID);
        whereCommandString.append(" IN (");

        for (long i = 0; i < length; i++) {
            if (i > 0) {
                whereCommandString.append(", ");
            }

            whereCommandString.append("?");
        }

        whereCommandString.append(")");
        return whereCommandString.toString();
    }

    /**
     * Keeps list order, so the value at position i binds to the i-th placeholder from
     * createEventsIDsInRangeWhereCommand.
     */
    private String[] createEventsIDsInRangeWhereValues(ArrayList<Long> eventsDatabaseIDs) {
        String[] eventsIDsInRangeWhereValues = new String[eventsDatabaseIDs.size()];
        Iterator<Long> iterator = eventsDatabaseIDs.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            eventsIDsInRangeWhereValues[i] = String.valueOf(iterator.next().longValue());
            i++;
        }
        return eventsIDsInRangeWhereValues;
    }

    /**
     * Selects only the ID column, with the same filter, timestamp order and limit as getEvents. It
     * is called from inside removeEvents' transaction.
     */
    private ArrayList<Long> getEventsDatabaseIDs(long requestsSpaceDatabaseID, int limit) {
        String[] columns = new String[]{ EventsTable.COLUMN_NAME_ID };
        String[] selectionArgs = new String[]{ String.valueOf(requestsSpaceDatabaseID) };
        String limitString = String.valueOf(limit);
        Cursor cursor =
                super.getReadableDatabase().query(
                        EventsTable.TABLE_NAME,
                        columns,
                        EventsTable.COLUMN_NAME_REQUESTS_SPACE_DATABASE_ID + " = ?",
                        selectionArgs,
                        null,
                        null,
                        EventsTable.COLUMN_NAME_TIMESTAMP + " ASC",
                        limitString
                );
        ArrayList<Long> eventsIDs = this.createEventsDatabaseIDs(cursor);
        cursor.close();
        return eventsIDs;
    }

    /**
     * On an empty cursor moveToFirst leaves it after the last row, so the loop does not run and an
     * empty list is returned.
     */
    private ArrayList<Long> createEventsDatabaseIDs(Cursor cursor) {
        ArrayList<Long> eventsDatabaseIDs = new ArrayList<>();
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            long eventID = cursor.getLong(cursor.getColumnIndex(EventsTable.COLUMN_NAME_ID));
            eventsDatabaseIDs.add(eventID);
            cursor.moveToNext();
        }

        return eventsDatabaseIDs;
    }

    /**
     * Same walk as createEventsDatabaseIDs, but each row becomes a full Event added to one Events
     * built empty.
     */
    private Events createEvents(Cursor cursor) throws JSONException, LanrenixAnalyticsException {
        Events events = new Events.Builder().build();
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            Event event = this.createEvent(cursor);
            events.addEvent(event);
            cursor.moveToNext();
        }

        return events;
    }

    /**
     * Reads the current row only; the ID and RequestsSpaceID columns are not copied into the
     * Event.
     */
    private Event createEvent(Cursor cursor) throws JSONException, LanrenixAnalyticsException {
        Event.Builder eventBuilder = new Event.Builder();

        String category =
                cursor.getString(cursor.getColumnIndex(EventsTable.COLUMN_NAME_CATEGORY));
        eventBuilder.setCategory(category);

        String action =
                cursor.getString(cursor.getColumnIndex(EventsTable.COLUMN_NAME_ACTION));
        eventBuilder.setAction(action);

        String label =
                cursor.getString(cursor.getColumnIndex(EventsTable.COLUMN_NAME_LABEL));
        eventBuilder.setLabel(label);

        String argumentsString =
                cursor.getString(cursor.getColumnIndex(EventsTable.COLUMN_NAME_ARGUMENTS));
        // Arguments were stored with JSONObject.toString, so parsing here rebuilds the object;
        // text that is not valid JSON throws JSONException.
        JSONObject arguments = new JSONObject(argumentsString);
        eventBuilder.setArguments(arguments);

        long timeStampValue =
                cursor.getLong(cursor.getColumnIndex(EventsTable.COLUMN_NAME_TIMESTAMP));
        // Timestamp holds the milliseconds from Date.getTime, so new Date restores the same
        // instant.
        Date timeStamp = new Date(timeStampValue);
        eventBuilder.setTimestamp(timeStamp);

        return eventBuilder.build();
    }

    /**
     * ID is left out so SQLite assigns it as the INTEGER PRIMARY KEY rowid.
     */
    private ContentValues createEventContentValue(String category, String action, String label, JSONObject arguments, Date timestamp, long requestsSpaceDatabaseID) {
        ContentValues contentValue = new ContentValues();
        contentValue.put(EventsTable.COLUMN_NAME_CATEGORY, category);
        contentValue.put(EventsTable.COLUMN_NAME_ACTION, action);
        contentValue.put(EventsTable.COLUMN_NAME_LABEL, label);
        contentValue.put(EventsTable.COLUMN_NAME_ARGUMENTS, arguments.toString());
        contentValue.put(EventsTable.COLUMN_NAME_TIMESTAMP, timestamp.getTime());
        contentValue.put(EventsTable.COLUMN_NAME_REQUESTS_SPACE_DATABASE_ID, requestsSpaceDatabaseID);
        return contentValue;
    }

    /**
     * Written only inside the synchronized getEventsDatabaseManager.
     */
    private static EventsDatabaseManager sEventsDatabaseManager;

    /**
     * Private, so instances come only from getEventsDatabaseManager.
     */
    private EventsDatabaseManager(Context context) {
        super(context);
    }

}
