/*
 * Keeps one register row per requests space, holding application ID, version and language, in the
 * Registers table. A single instance comes from getRegistersDatabaseManager, and every public
 * method is synchronized on it. addRegister refuses to add when a row already exists for the
 * space, while getRegister and removeRegister throw when none exists. Each of these checks calls
 * hasRegister first.
 */
package com.lanrenix.agitiveanalytics.database.registers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanrenix.agitiveanalytics.database.DatabaseManager;
import com.lanrenix.agitiveanalytics.exceptions.LanrenixAnalyticsException;
import com.lanrenix.agitiveanalytics.objects.Register;

public class RegistersDatabaseManager extends DatabaseManager {

    /**
     * Produces "CREATE TABLE Registers (ID INTEGER PRIMARY KEY, ApplicationID TEXT NOT NULL, …,
     * RequestsSpaceID INTEGER REFERENCES RequestsSpaces(ID))"; DatabaseManager.onCreate runs it.
     */
    public static final String SQL_COMMAND_CREATE_TABLE =
            "CREATE TABLE " + RegistersTable.TABLE_NAME + " (" +
            RegistersTable.COLUMN_NAME_ID + " " + RegistersTable.COLUMN_TYPE_ID + ", " +
            RegistersTable.COLUMN_NAME_APPLICATION_ID + " " + RegistersTable.COLUMN_TYPE_APPLICATION_ID + ", " +
            RegistersTable.COLUMN_NAME_APPLICATION_VERSION + " " + RegistersTable.COLUMN_TYPE_APPLICATION_VERSION + ", " +
            RegistersTable.COLUMN_NAME_APPLICATION_LANGUAGE + " " + RegistersTable.COLUMN_TYPE_APPLICATION_LANGUAGE + ", " +
            RegistersTable.COLUMN_NAME_REQUESTS_SPACE_DATABASE_ID + " " + RegistersTable.COLUMN_TYPE_REQUESTS_SPACE_DATABASE_ID +
            ")";

    /**
     * Synchronized on the class so only one instance is created; the first caller's context is
     * kept.
     */
    public static synchronized RegistersDatabaseManager getRegistersDatabaseManager(Context context) {
        if (RegistersDatabaseManager.sRegistersDatabaseManager == null) {
            RegistersDatabaseManager.sRegistersDatabaseManager = new RegistersDatabaseManager(context);
        }

        return RegistersDatabaseManager.sRegistersDatabaseManager;
    }

    /**
     * The existence check and the insert both run under this instance's lock, so two calls through
     * it cannot both add a row for one space.
     */
    public synchronized void addRegister(String applicationID, String applicationVersion, String applicationLanguage, long requestsSpaceDatabaseID) throws LanrenixAnalyticsException {
        if (this.hasRegister(requestsSpaceDatabaseID)) {
            throw new LanrenixAnalyticsException("Register exists for requests space: " + String.valueOf(requestsSpaceDatabaseID));
        }

        super.getWritableDatabase().beginTransaction();
        ContentValues registerContentValues =
                this.createRegisterContentValues(applicationID, applicationVersion, applicationLanguage, requestsSpaceDatabaseID);
        super.getWritableDatabase().insert(RegistersTable.TABLE_NAME, null, registerContentValues);
        super.getWritableDatabase().setTransactionSuccessful();
        super.getWritableDatabase().endTransaction();
    }

    /**
     * Only the three application columns are fetched, because the returned Register carries
     * nothing else. Throws when the space has no register.
     */
    public synchronized Register getRegister(long requestsSpaceDatabaseID) throws LanrenixAnalyticsException {
        if (!this.hasRegister(requestsSpaceDatabaseID)) {
            throw new LanrenixAnalyticsException("No register for requests space: " + String.valueOf(requestsSpaceDatabaseID));
        }

        super.getReadableDatabase().beginTransaction();
        String[] columns = new String[]{ RegistersTable.COLUMN_NAME_APPLICATION_ID, RegistersTable.COLUMN_NAME_APPLICATION_VERSION, RegistersTable.COLUMN_NAME_APPLICATION_LANGUAGE };
        String[] selectionArgs = new String[]{ String.valueOf(requestsSpaceDatabaseID) };
        Cursor cursor =
                super.getReadableDatabase().query(
                        RegistersTable.TABLE_NAME,
                        columns,
                        RegistersTable.COLUMN_NAME_REQUESTS_SPACE_DATABASE_ID + " = ?",
                        selectionArgs,
                        null,
                        null,
                        null
                );
        // A new cursor sits before its first row, so this move is needed before createRegister
        // reads values; when more rows match, only the first is used.
        cursor.moveToFirst();
        Register register = createRegister(cursor);
        cursor.close();
        super.getReadableDatabase().setTransactionSuccessful();
        super.getReadableDatabase().endTransaction();
        return register;
    }

    /**
     * LIMIT 1 keeps the count at 0 or 1.
     */
    public synchronized boolean hasRegister(long requestsSpaceDatabaseID) {
        super.getReadableDatabase().beginTransaction();
        String[] columns = new String[]{ RegistersTable.COLUMN_NAME_ID };
        String[] selectionArgs = new String[]{ String.valueOf(requestsSpaceDatabaseID) };
        Cursor cursor =
                super.getReadableDatabase().query(RegistersTable.TABLE_NAME, columns, RegistersTable.COLUMN_NAME_REQUESTS_SPACE_DATABASE_ID + " = ?", selectionArgs, null, null, null, "1");
        boolean hasRegister = cursor.getCount() == 1;
        cursor.close();
        super.getReadableDatabase().setTransactionSuccessful();
        super.getReadableDatabase().endTransaction();
        return hasRegister;
    }

    /**
     * Deletes every row with this space ID, not just one. It throws when none exists.
     */
    public synchronized void removeRegister(long requestsSpaceDatabaseID) throws LanrenixAnalyticsException {
        if (!this.hasRegister(requestsSpaceDatabaseID)) {
            throw new LanrenixAnalyticsException("No register for requests space: " + requestsSpaceDatabaseID);
        }

        super.getWritableDatabase().beginTransaction();
        String[] whereCommandValues = new String[]{ String.valueOf(requestsSpaceDatabaseID) };
        super.getWritableDatabase().delete(
                RegistersTable.TABLE_NAME,
                RegistersTable.COLUMN_NAME_REQUESTS_SPACE_DATABASE_ID + " = ?",
                whereCommandValues
        );
        super.getWritableDatabase().setTransactionSuccessful();
        super.getWritableDatabase().endTransaction();
    }

    /**
     * Reads the current cursor row; getColumnIndex looks names up among the three selected
     * columns.
     */
    private Register createRegister(Cursor cursor) throws LanrenixAnalyticsException {
        Register.Builder registerBuilder = new Register.Builder();

        String applicationID =
                cursor.getString(cursor.getColumnIndex(RegistersTable.COLUMN_NAME_APPLICATION_ID));
        registerBuilder.setApplicationID(applicationID);

        String applicationVersion =
                cursor.getString(cursor.getColumnIndex(RegistersTable.COLUMN_NAME_APPLICATION_VERSION));
        registerBuilder.setApplicationVersion(applicationVersion);

        String applicationLanguage =
                cursor.getString(cursor.getColumnIndex(RegistersTable.COLUMN_NAME_APPLICATION_LANGUAGE));
        registerBuilder.setApplicationLanguage(applicationLanguage);

        return registerBuilder.build();
    }

    /**
     * ID is omitted so SQLite assigns it.
     */
    private ContentValues createRegisterContentValues(String applicationID, String applicationVersion, String applicationLanguage, long requestsSpaceDatabaseID) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(RegistersTable.COLUMN_NAME_APPLICATION_ID, applicationID);
        contentValues.put(RegistersTable.COLUMN_NAME_APPLICATION_VERSION, applicationVersion);
        contentValues.put(RegistersTable.COLUMN_NAME_APPLICATION_LANGUAGE, applicationLanguage);
        contentValues.put(RegistersTable.COLUMN_NAME_REQUESTS_SPACE_DATABASE_ID, requestsSpaceDatabaseID);
        return contentValues;
    }

    /**
     * Written only inside the synchronized getRegistersDatabaseManager.
     */
    private static RegistersDatabaseManager sRegistersDatabaseManager;

    /**
     * Private, so instances come only from getRegistersDatabaseManager.
     */
    private RegistersDatabaseManager(Context context) {
        super(context);
    }

}
