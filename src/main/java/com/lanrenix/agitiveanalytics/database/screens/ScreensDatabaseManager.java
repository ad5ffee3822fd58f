/*
 * Stores screen records in the Screens table, each tied to a requests-space row ID, through one
 * shared instance. Screens are added one at a time with their timestamp in milliseconds. They are
 * read back oldest first, up to a limit, as a Screens object, and removed oldest first by count.
 * getScreens and removeScreens both order by timestamp ascending with a count limit, so both take
 * screens from the same oldest end. Both throw LanrenixAnalyticsException when the space has no
 * screens; each query runs in its own transaction and all public instance methods are synchronized
 * on the instance.
 */
package com.lanrenix.agitiveanalytics.database.screens;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanrenix.agitiveanalytics.database.DatabaseManager;
import com.lanrenix.agitiveanalytics.exceptions.LanrenixAnalyticsException;
import com.lanrenix.agitiveanalytics.objects.Screen;
import com.lanrenix.agitiveanalytics.objects.Screens;

import java.util.ArrayList;
import java.util.Date;

public class ScreensDatabaseManager extends DatabaseManager
{
    /**
     * Traced, it reads CREATE TABLE Screens (ID INTEGER PRIMARY KEY, Name TEXT NOT NULL, Timestamp
     * INTEGER NOT NULL, RequestsSpaceDatabaseID INTEGER REFERENCES RequestsSpaces(ID) ON DELETE
     * CASCADE); this class never runs it.
     */
    public static final String SQL_COMMAND_CREATE_TABLE = "CREATE TABLE "
                                                        + ScreensTable.TABLE_NAME
                                                        + " ("
                                                        + ScreensTable.COLUMN_NAME_ID
                                                        + " "
                                                        + ScreensTable.COLUMN_TYPE_ID
                                                        + ", "
                                                        + ScreensTable.COLUMN_NAME_SCREEN_NAME
                                                        + " "
                                                        + ScreensTable.COLUMN_TYPE_SCREEN_NAME
                                                        + ", "
                                                        + ScreensTable.COLUMN_NAME_TIMESTAMP
                                                        + " "
                                                        + ScreensTable.COLUMN_TYPE_TIMESTAMP
                                                        + ", "
                                                        + ScreensTable.COLUMN_NAME_REQUESTS_SPACE_DATABASE_ID
                                                        + " "
                                                        + ScreensTable.COLUMN_TYPE_REQUESTS_SPACE_DATABASE_ID
                                                        + ")";

    /**
     * Lazy singleton: created on the first call, synchronized on the class, and the context passed
     * on later calls is ignored.
     */
    public static synchronized ScreensDatabaseManager getScreensDatabaseManager(final Context context)
    {
        if (ScreensDatabaseManager.sScreensDatabaseManager == null)
        {
            ScreensDatabaseManager.sScreensDatabaseManager = new ScreensDatabaseManager(context);
        }
        return ScreensDatabaseManager.sScreensDatabaseManager;
    }

    /**
     * Probes for at least one screen with this requests-space ID; limit 1 keeps the cursor to at
     * most one row, so the count is 1 or 0.
     */
    public synchronized boolean hasScreens(final long requestsSpaceDatabaseID)
    {
        super.getReadableDatabase().beginTransaction();
        final String[] selectSQLFieldsList = new String[]{ScreensTable.COLUMN_NAME_ID};
        final String whereSQLCommand = ScreensTable.COLUMN_NAME_REQUESTS_SPACE_DATABASE_ID + " = ?";
        final String[] whereSQLArguments = new String[]{String.valueOf(requestsSpaceDatabaseID)};
        final Cursor screensCursor =
                super.getReadableDatabase().query(ScreensTable.TABLE_NAME,
                                                  selectSQLFieldsList,
                                                  whereSQLCommand,
                                                  whereSQLArguments,
                                                  null,
                                                  null,
                                                  null,
                                                  "1");
        final boolean hasAnyScreen = screensCursor.getCount() == 1;
        screensCursor.close();
        super.getReadableDatabase().setTransactionSuccessful();
        super.getReadableDatabase().endTransaction();
        return hasAnyScreen;
    }

    /**
     * Inserts without checking that the requests-space ID exists and drops insert's return value,
     * so the caller gets no ID for the new screen.
     */
    public synchronized void addScreen(final String screenName,
                                       final Date timestamp,
                                       final long requestsSpaceDatabaseID)
    {
        super.getWritableDatabase().beginTransaction();
        final ContentValues screenContentValues =
                this.createScreenContentValues(screenName, timestamp, requestsSpaceDatabaseID);
        super.getWritableDatabase().insert(ScreensTable.TABLE_NAME, null, screenContentValues);
        super.getWritableDatabase().setTransactionSuccessful();
        super.getWritableDatabase().endTransaction();
    }

    /**
     * Returns at most maximumNumberOfScreens screens of the space in ascending timestamp order,
     * e.g. a limit of 2 over screens at 100, 300 and 200 ms gives those at 100 and 200. Only name
     * and timestamp are read, not the row ID.
     */
    public synchronized Screens getScreens(final long requestsSpaceDatabaseID, final int maximumNumberOfScreens)
                                                                                                                 throws LanrenixAnalyticsException
    {
        if (this.hasScreens(requestsSpaceDatabaseID) == false)
        {
            throw new LanrenixAnalyticsException("No screen for request space " + requestsSpaceDatabaseID);
        }
        super.getReadableDatabase().beginTransaction();
        final String[] selectSQLFieldsList = new String[]{ScreensTable.COLUMN_NAME_SCREEN_NAME,
                                                          ScreensTable.COLUMN_NAME_TIMESTAMP};
        final String whereSQLCommand = ScreensTable.COLUMN_NAME_REQUESTS_SPACE_DATABASE_ID + " = ?";
        final String[] whereSQLArguments = new String[]{String.valueOf(requestsSpaceDatabaseID)};
        // The limit goes to the query's LIMIT clause as text, so 5 becomes LIMIT 5.
        final String limitSQLCommand = String.valueOf(maximumNumberOfScreens);
        final Cursor screensCursor =
                super.getReadableDatabase().query(ScreensTable.TABLE_NAME,
                                                  selectSQLFieldsList,
                                                  whereSQLCommand,
                                                  whereSQLArguments,
                                                  null,
                                                  null,
                                                  ScreensTable.COLUMN_NAME_TIMESTAMP + " ASC",
                                                  limitSQLCommand);
        final Screens screens = this.createScreens(screensCursor);
        screensCursor.close();
        super.getReadableDatabase().setTransactionSuccessful();
        super.getReadableDatabase().endTransaction();
        return screens;
    }

    /**
     * Works in two steps inside one write transaction. It first collects the IDs of the oldest
     * numberOfScreensToRemove screens of the space, then deletes the rows whose ID is in that
     * list. Asking for more screens than exist removes only those that exist.
     */
    public synchronized void removeScreens(final long requestsSpaceDatabaseID, final int numberOfScreensToRemove)
                                                                                                                 throws LanrenixAnalyticsException
    {
        if (this.hasScreens(requestsSpaceDatabaseID) == false)
        {
            throw new LanrenixAnalyticsException("No screens for requests space: " + requestsSpaceDatabaseID);
        }
        super.getWritableDatabase().beginTransaction();
        final ArrayList<Long> databaseIDsToRemove =
                this.getScreensDatabaseIDsToRemove(requestsSpaceDatabaseID, numberOfScreensToRemove);
        // Placeholder count and argument array both come from the same ID list, so they match; for
        // IDs 4, 7, 9 the clause is ID IN (?, ?, ?) with arguments "4", "7", "9".
        final String whereSQLCommand = this.createWhereSQLCommandToRemoveScreens(databaseIDsToRemove.size());
        final String[] whereSQLArguments = this.createWhereArgumentsSQLCommandToRemoveScreens(databaseIDsToRemove);
        super.getWritableDatabase().delete(ScreensTable.TABLE_NAME, whereSQLCommand, whereSQLArguments);
        super.getWritableDatabase().setTransactionSuccessful();
        super.getWritableDatabase().endTransaction();
    }

    /**
     * Converts each ID to its decimal string in list order, since the delete takes its selection
     * arguments as strings.
     */
    private String[] createWhereArgumentsSQLCommandToRemoveScreens(final ArrayList<Long> databaseIDsToRemove)
    {
        final String[] whereSQLArguments = new String[databaseIDsToRemove.size()];
        int argumentPosition = 0;
        for (final long databaseID : databaseIDsToRemove)
        {
            whereSQLArguments[argumentPosition++] = String.valueOf(databaseID);
        }
        return whereSQLArguments;
    }

    /**
     * Writes one ? per screen, separated by a comma after the first, so 3 gives ID IN (?, ?, ?)
     * and 0 gives ID IN ().
     */
    private String createWhereSQLCommandToRemoveScreens(final int numberOfScreensToRemove)
    {
        final StringBuilder whereSQLCommand = new StringBuilder(ScreensTable.COLUMN_NAME_ID + " IN (");
        for (int screenPosition = 0; screenPosition < numberOfScreensToRemove; ++screenPosition)
        {
            if (screenPosition > 0)
            {
                whereSQLCommand.append(", ");
            }
            whereSQLCommand.append("?");
        }
        whereSQLCommand.append(")");
        return whereSQLCommand.toString();
    }

    /**
     * Uses the same where clause, ascending timestamp order and limit as getScreens, so it selects
     * from the same oldest end that getScreens reads.
     */
    private ArrayList<Long> getScreensDatabaseIDsToRemove(final long requestsSpaceDatabaseID,
                                                          final int numberOfScreensToRemove)
    {
        super.getReadableDatabase().beginTransaction();
        final String[] selectSQLFieldsList = new String[]{ScreensTable.COLUMN_NAME_ID};
        final String whereSQLCommand = ScreensTable.COLUMN_NAME_REQUESTS_SPACE_DATABASE_ID + " = ?";
        final String[] whereSQLArguments = new String[]{String.valueOf(requestsSpaceDatabaseID)};
        final String limitSQLCommand = String.valueOf(numberOfScreensToRemove);
        final Cursor screensCursor =
                super.getReadableDatabase().query(ScreensTable.TABLE_NAME,
                                                  selectSQLFieldsList,
                                                  whereSQLCommand,
                                                  whereSQLArguments,
                                                  null,
                                                  null,
                                                  ScreensTable.COLUMN_NAME_TIMESTAMP + " ASC",
                                                  limitSQLCommand);
        final ArrayList<Long> databaseIDsToRemove = this.getDatabaseIDsToRemove(screensCursor);
        screensCursor.close();
        super.getReadableDatabase().setTransactionSuccessful();
        super.getReadableDatabase().endTransaction();
        return databaseIDsToRemove;
    }

    /**
     * Walks the cursor from its first row until it is past the last, collecting each ID. An empty
     * cursor is after its last row at once and yields an empty list.
     */
    private ArrayList<Long> getDatabaseIDsToRemove(final Cursor screensCursor)
    {
        final ArrayList<Long> databaseIDsToRemove = new ArrayList<Long>();
        screensCursor.moveToFirst();
        while (screensCursor.isAfterLast() == false)
        {
            final long databaseIDToRemove =
                    screensCursor.getLong(screensCursor.getColumnIndex(ScreensTable.COLUMN_NAME_ID));
            databaseIDsToRemove.add(databaseIDToRemove);
            screensCursor.moveToNext();
        }
        return databaseIDsToRemove;
    }

    /**
     * Adds one Screen per cursor row in cursor order, which for getScreens is ascending timestamp.
     */
    private Screens createScreens(final Cursor screensCursor) throws LanrenixAnalyticsException
    {
        final Screens screens = new Screens.Builder().build();
        screensCursor.moveToFirst();
        while (screensCursor.isAfterLast() == false)
        {
            screens.addScreen(this.createScreen(screensCursor));
            screensCursor.moveToNext();
        }
        return screens;
    }

    /**
     * Reads only the current row and turns the stored milliseconds back into a Date, the reverse
     * of createScreenContentValues.
     */
    private Screen createScreen(final Cursor screensCursor) throws LanrenixAnalyticsException
    {
        final Screen.Builder screenBuilder = new Screen.Builder();
        final String screenName =
                screensCursor.getString(screensCursor.getColumnIndex(ScreensTable.COLUMN_NAME_SCREEN_NAME));
        screenBuilder.setName(screenName);
        final long timestamp =
                screensCursor.getLong(screensCursor.getColumnIndex(ScreensTable.COLUMN_NAME_TIMESTAMP));
        screenBuilder.setTimestamp(new Date(timestamp));
        return screenBuilder.build();
    }

    /**
     * ID is left out so the database assigns it; the timestamp is stored as Date.getTime
     * milliseconds, e.g. 1500 ms after the epoch stores 1500.
     */
    private ContentValues createScreenContentValues(final String screenName,
                                                    final Date timestamp,
                                                    final long requestsSpaceDatabaseID)
    {
        final ContentValues screenContentValues = new ContentValues();
        screenContentValues.put(ScreensTable.COLUMN_NAME_SCREEN_NAME, screenName);
        screenContentValues.put(ScreensTable.COLUMN_NAME_TIMESTAMP, timestamp.getTime());
        screenContentValues.put(ScreensTable.COLUMN_NAME_REQUESTS_SPACE_DATABASE_ID, requestsSpaceDatabaseID);
        return screenContentValues;
    }

    private ScreensDatabaseManager(final Context context)
    {
        super(context);
    }

    /**
     * Shared instance, null until the first getScreensDatabaseManager call.
     */
    private static ScreensDatabaseManager sScreensDatabaseManager;
}
