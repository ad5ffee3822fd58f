/*
 * Keeps the rows of the RequestsSpaces table through one shared instance. Each row pairs a session
 * ID with a begin time in milliseconds and a session time that starts at 0. Callers add a row and
 * keep the returned ID. They then read or overwrite its session time, read its session ID, find
 * the oldest or newest row by begin time, and delete it. The ID-based and first/last methods first
 * run a private existence or count query and throw LanrenixAnalyticsException if it finds nothing,
 * so their cursor reads have a row. Every database step runs in its own begin, mark-successful,
 * end transaction, and all public instance methods are synchronized on the one instance.
 */
package com.lanrenix.agitiveanalytics.database.requestsspaces;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanrenix.agitiveanalytics.database.DatabaseManager;
import com.lanrenix.agitiveanalytics.exceptions.LanrenixAnalyticsException;

import java.util.Date;

public class RequestsSpacesDatabaseManager extends DatabaseManager
{
    /**
     * Built here but never run by this class; traced, it reads CREATE TABLE RequestsSpaces (ID
     * INTEGER PRIMARY KEY, SessionID TEXT NOT NULL, SessionTime INTEGER NOT NULL, Timestamp
     * INTEGER NOT NULL).
     */
    public static final String SQL_COMMAND_CREATE_TABLE = "CREATE TABLE "
                                                        + RequestsSpacesTable.TABLE_NAME
                                                        + " ("
                                                        + RequestsSpacesTable.COLUMN_NAME_ID
                                                        + " "
                                                        + RequestsSpacesTable.COLUMN_TYPE_ID + ", "
                                                        + RequestsSpacesTable.COLUMN_NAME_SESSION_ID
                                                        + " "
                                                        + RequestsSpacesTable.COLUMN_TYPE_SESSION_ID
                                                        + ", "
                                                        + RequestsSpacesTable.COLUMN_NAME_SESSION_TIME
                                                        + " "
                                                        + RequestsSpacesTable.COLUMN_TYPE_SESSION_TIME
                                                        + ", "
                                                        + RequestsSpacesTable.COLUMN_NAME_BEGIN_TIMESTAMP
                                                        + " "
                                                        + RequestsSpacesTable.COLUMN_TYPE_BEGIN_TIMESTAMP
                                                        + ")";

    /**
     * Lazily creates the one instance on the first call, and being synchronized on the class keeps
     * two threads from both creating one; the context passed on any later call is ignored.
     */
    public static synchronized RequestsSpacesDatabaseManager getRequestsSpacesDatabaseManager(final Context context)
    {
        if (RequestsSpacesDatabaseManager.sRequestsSpacesDatabaseManager == null)
        {
            RequestsSpacesDatabaseManager.sRequestsSpacesDatabaseManager = new RequestsSpacesDatabaseManager(context);
        }
        return RequestsSpacesDatabaseManager.sRequestsSpacesDatabaseManager;
    }

    /**
     * Inserts a row with session time 0 and returns what insert gives back. Because ID is declared
     * INTEGER PRIMARY KEY it is the row ID, so the result is the ID the other methods take; insert
     * returns -1 if the row could not be added. No existence check is made, so the same session ID
     * can be added more than once.
     */
    public synchronized long addRequestsSpaceAndGetDatabaseID(final String sessionID, final Date beginDate)
    {
        super.getWritableDatabase().beginTransaction();
        final ContentValues requestsSpaceContentValues = this.createRequestsSpaceContentValues(sessionID, beginDate);
        final long requestsSpaceDatabaseID =
                super.getWritableDatabase().insert(RequestsSpacesTable.TABLE_NAME, null, requestsSpaceContentValues);
        super.getWritableDatabase().setTransactionSuccessful();
        super.getWritableDatabase().endTransaction();
        return requestsSpaceDatabaseID;
    }

    /**
     * Overwrites the stored session time with the given value rather than adding to it. The
     * existence check runs before the write transaction begins, so the throwing path never leaves
     * a transaction open.
     */
    public synchronized void updateSessionTime(final long requestsSpaceDatabaseID, final long sessionTime)
                                                                                                          throws LanrenixAnalyticsException
    {
        if (this.hasRequestsSpace(requestsSpaceDatabaseID) == false)
        {
            throw new LanrenixAnalyticsException("No requests space: " + requestsSpaceDatabaseID);
        }
        super.getWritableDatabase().beginTransaction();
        final ContentValues requestsSpaceContentValues = new ContentValues();
        requestsSpaceContentValues.put(RequestsSpacesTable.COLUMN_NAME_SESSION_TIME, sessionTime);
        // The ID is bound as a ? argument, so the where clause matches only that row's primary
        // key.
        final String whereSQLCommand = RequestsSpacesTable.COLUMN_NAME_ID + " = ?";
        final String[] whereSQLArguments = new String[]{String.valueOf(requestsSpaceDatabaseID)};
        super.getWritableDatabase().update(RequestsSpacesTable.TABLE_NAME,
                                           requestsSpaceContentValues,
                                           whereSQLCommand,
                                           whereSQLArguments);
        super.getWritableDatabase().setTransactionSuccessful();
        super.getWritableDatabase().endTransaction();
    }

    /**
     * Reads back the single SessionTime value of the row; a freshly added row still holds 0 until
     * updateSessionTime writes to it.
     */
    public synchronized long getSessionTime(final long requestsSpaceDatabaseID) throws LanrenixAnalyticsException
    {
        if (this.hasRequestsSpace(requestsSpaceDatabaseID) == false)
        {
            throw new LanrenixAnalyticsException("No requests space: " + requestsSpaceDatabaseID);
        }
        super.getReadableDatabase().beginTransaction();
        final String[] selectSQLFieldsList = new String[]{RequestsSpacesTable.COLUMN_NAME_SESSION_TIME};
        final String whereSQLCommand = RequestsSpacesTable.COLUMN_NAME_ID + " = ?";
        final String[] whereSQLArguments = new String[]{String.valueOf(requestsSpaceDatabaseID)};
        final Cursor requestsSpaceCursor =
                this.getReadableDatabase().query(RequestsSpacesTable.TABLE_NAME,
                                                 selectSQLFieldsList,
                                                 whereSQLCommand,
                                                 whereSQLArguments,
                                                 null,
                                                 null,
                                                 null);
        // The result of moveToFirst is not checked; the existence check above provides the row,
        // and synchronized keeps another call on this instance from deleting it in between.
        requestsSpaceCursor.moveToFirst();
        final long sessionTime =
                requestsSpaceCursor.getLong(requestsSpaceCursor.getColumnIndex(RequestsSpacesTable.COLUMN_NAME_SESSION_TIME));
        requestsSpaceCursor.close();
        super.getReadableDatabase().setTransactionSuccessful();
        super.getReadableDatabase().endTransaction();
        return sessionTime;
    }

    /**
     * Ordering by begin timestamp ascending with limit 1 leaves only the oldest row, e.g. rows
     * begun at 1000 and 2000 ms give the ID of the 1000 row; ID order plays no part.
     */
    public synchronized long getFirstRequestsSpaceDatabaseID() throws LanrenixAnalyticsException
    {
        if (this.hasRequestsSpace() == false)
        {
            throw new LanrenixAnalyticsException("No requests space");
        }
        super.getReadableDatabase().beginTransaction();
        final String[] selectSQLFieldsList = new String[]{RequestsSpacesTable.COLUMN_NAME_ID};
        final Cursor requestsSpaceCursor =
                super.getReadableDatabase().query(RequestsSpacesTable.TABLE_NAME,
                                                  selectSQLFieldsList,
                                                  null,
                                                  null,
                                                  null,
                                                  null,
                                                  RequestsSpacesTable.COLUMN_NAME_BEGIN_TIMESTAMP + " ASC",
                                                  "1");
        requestsSpaceCursor.moveToFirst();
        final long requestsSpaceDatabaseID =
                requestsSpaceCursor.getLong(requestsSpaceCursor.getColumnIndex(RequestsSpacesTable.COLUMN_NAME_ID));
        requestsSpaceCursor.close();
        super.getReadableDatabase().setTransactionSuccessful();
        super.getReadableDatabase().endTransaction();
        return requestsSpaceDatabaseID;
    }

    /**
     * Same query as the first lookup but descending, so begin times 1000 and 2000 give the ID of
     * the 2000 row; with a single row both lookups return the same ID.
     */
    public synchronized long getLastRequestsSpaceDatabaseID() throws LanrenixAnalyticsException
    {
        if (this.hasRequestsSpace() == false)
        {
            throw new LanrenixAnalyticsException("No requests space");
        }
        super.getReadableDatabase().beginTransaction();
        final String[] selectSQLFieldsList = new String[]{RequestsSpacesTable.COLUMN_NAME_ID};
        final Cursor requestsSpaceCursor =
                super.getReadableDatabase().query(RequestsSpacesTable.TABLE_NAME,
                                                  selectSQLFieldsList,
                                                  null,
                                                  null,
                                                  null,
                                                  null,
                                                  RequestsSpacesTable.COLUMN_NAME_BEGIN_TIMESTAMP + " DESC",
                                                  "1");
        requestsSpaceCursor.moveToFirst();
        final long requestsSpaceDatabaseID =
                requestsSpaceCursor.getLong(requestsSpaceCursor.getColumnIndex(RequestsSpacesTable.COLUMN_NAME_ID));
        requestsSpaceCursor.close();
        super.getReadableDatabase().setTransactionSuccessful();
        super.getReadableDatabase().endTransaction();
        return requestsSpaceDatabaseID;
    }

    /**
     * Goes through getRequestsSpaceCount, so it fetches every ID rather than probing for one row.
     */
    public synchronized boolean hasRequestsSpace()
    {
        return this.getRequestsSpaceCount() > 0;
    }

    /**
     * True for two or more rows, the case where the first and last lookups can return different
     * IDs.
     */
    public synchronized boolean hasMoreThanOneRequestsSpace()
    {
        return this.getRequestsSpaceCount() > 1;
    }

    /**
     * Deletes only the RequestsSpaces row; any Screens rows pointing at it are covered by the ON
     * DELETE CASCADE declared in ScreensTable, not by code here.
     */
    public synchronized void removeRequestsSpace(final long requestsSpaceDatabaseID) throws LanrenixAnalyticsException
    {
        if (this.hasRequestsSpace(requestsSpaceDatabaseID) == false)
        {
            throw new LanrenixAnalyticsException("No requests space: " + requestsSpaceDatabaseID);
        }
        super.getWritableDatabase().beginTransaction();
        final String whereSQLCommand = RequestsSpacesTable.COLUMN_NAME_ID + " = ?";
        final String[] whereSQLArguments = new String[]{String.valueOf(requestsSpaceDatabaseID)};
        super.getWritableDatabase().delete(RequestsSpacesTable.TABLE_NAME, whereSQLCommand, whereSQLArguments);
        super.getWritableDatabase().setTransactionSuccessful();
        super.getWritableDatabase().endTransaction();
    }

    /**
     * Like the other lookups this throws if no row has this ID, so the cursor holds a row when it
     * is read.
     */
    public synchronized String getSessionID(final long requestsSpaceDatabaseID) throws LanrenixAnalyticsException
    {
        if (this.hasRequestsSpace(requestsSpaceDatabaseID) == false)
        {
            throw new LanrenixAnalyticsException("No requests space: " + requestsSpaceDatabaseID);
        }
        super.getReadableDatabase().beginTransaction();
        final String[] selectSQLFieldsList = new String[]{RequestsSpacesTable.COLUMN_NAME_SESSION_ID};
        final String whereSQLCommand = RequestsSpacesTable.COLUMN_NAME_ID + " = ?";
        final String[] whereSQLArguments = new String[]{String.valueOf(requestsSpaceDatabaseID)};
        final Cursor requestsSpaceCursor =
                this.getReadableDatabase().query(RequestsSpacesTable.TABLE_NAME,
                                                 selectSQLFieldsList,
                                                 whereSQLCommand,
                                                 whereSQLArguments,
                                                 null,
                                                 null,
                                                 null);
        requestsSpaceCursor.moveToFirst();
        final String sessionID =
                requestsSpaceCursor.getString(requestsSpaceCursor.getColumnIndex(RequestsSpacesTable.COLUMN_NAME_SESSION_ID));
        requestsSpaceCursor.close();
        super.getReadableDatabase().setTransactionSuccessful();
        super.getReadableDatabase().endTransaction();
        return sessionID;
    }

    /**
     * Selects every ID with no where clause and uses the cursor's row count. It is not
     * synchronized itself, but its callers here are.
     */
    private int getRequestsSpaceCount()
    {
        super.getReadableDatabase().beginTransaction();
        final String[] selectSQLFieldsList = new String[]{RequestsSpacesTable.COLUMN_NAME_ID};
        final Cursor requestsSpaceCursor =
                super.getReadableDatabase().query(RequestsSpacesTable.TABLE_NAME,
                                                  selectSQLFieldsList,
                                                  null,
                                                  null,
                                                  null,
                                                  null,
                                                  null);
        final int requestsSpaceCount = requestsSpaceCursor.getCount();
        requestsSpaceCursor.close();
        super.getReadableDatabase().setTransactionSuccessful();
        super.getReadableDatabase().endTransaction();
        return requestsSpaceCount;
    }

    /**
     * Limit 1 caps the cursor at one row, so a count of exactly 1 means the ID exists and 0 means
     * it does not.
     */
    private boolean hasRequestsSpace(final long requestsSpaceDatabaseID)
    {
        super.getReadableDatabase().beginTransaction();
        final String[] selectSQLFieldsList = new String[]{RequestsSpacesTable.COLUMN_NAME_ID};
        final String whereSQLCommand = RequestsSpacesTable.COLUMN_NAME_ID + " = ?";
        final String[] whereSQLArguments = new String[]{String.valueOf(requestsSpaceDatabaseID)};
        final Cursor requestsSpaceCursor =
                super.getReadableDatabase().query(RequestsSpacesTable.TABLE_NAME,
                                                  selectSQLFieldsList,
                                                  whereSQLCommand,
                                                  whereSQLArguments,
                                                  null,
                                                  null,
                                                  null,
                                                  "1");
        // Comparing with 1 rather than greater than 0 is equivalent here because of the limit.
        final boolean availableRequestsSpace = requestsSpaceCursor.getCount() == 1;
        requestsSpaceCursor.close();
        super.getReadableDatabase().setTransactionSuccessful();
        super.getReadableDatabase().endTransaction();
        return availableRequestsSpace;
    }

    /**
     * Session time starts at 0, and the begin date is stored as milliseconds since the epoch from
     * Date.getTime, e.g. a Date 1500 ms after the epoch stores 1500. ID is left out so the
     * database assigns it.
     */
    private ContentValues createRequestsSpaceContentValues(final String sessionID, final Date beginDate)
    {
        final ContentValues requestsSpaceContentValues = new ContentValues();
        requestsSpaceContentValues.put(RequestsSpacesTable.COLUMN_NAME_SESSION_ID, sessionID);
        requestsSpaceContentValues.put(RequestsSpacesTable.COLUMN_NAME_SESSION_TIME, 0);
        requestsSpaceContentValues.put(RequestsSpacesTable.COLUMN_NAME_BEGIN_TIMESTAMP, beginDate.getTime());
        return requestsSpaceContentValues;
    }

    /**
     * Private, so instances come only from getRequestsSpaceDatabaseManager.
     */
    private RequestsSpacesDatabaseManager(final Context context)
    {
        super(context);
    }

    /**
     * Holds the shared instance; null until the first getRequestsSpaceDatabaseManager call.
     */
    private static RequestsSpacesDatabaseManager sRequestsSpacesDatabaseManager;
}
