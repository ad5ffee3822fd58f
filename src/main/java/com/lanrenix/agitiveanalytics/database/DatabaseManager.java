/*
 * Opens the single SQLite file shared by the table managers, which subclass this helper, and
 * creates all four tables the first time the file is opened. EventsDatabaseManager and
 * RegistersDatabaseManager each pass their context through the protected constructor, so they open
 * the same file by name. The schema is at version 1.
 */
package com.lanrenix.agitiveanalytics.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanrenix.agitiveanalytics.database.events.EventsDatabaseManager;
import com.lanrenix.agitiveanalytics.database.registers.RegistersDatabaseManager;
import com.lanrenix.agitiveanalytics.database.requestsspaces.RequestsSpacesDatabaseManager;
import com.lanrenix.agitiveanalytics.database.screens.ScreensDatabaseManager;

import java.io.File;

public class DatabaseManager extends SQLiteOpenHelper {

    /**
     * File name given to SQLite and to getFile, so both point at the same database.
     */
    private static final String DATABASE_NAME = "LanrenixAnalyticsDatabase.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Only resolves the path in the app's database directory; it does not open or create the file.
     */
    public static File getFile(Context context) {
        return context.getDatabasePath(DATABASE_NAME);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // RequestsSpaces is created before the Events and Registers tables, whose RequestsSpaceID
        // columns reference its ID.
        sqLiteDatabase.execSQL(RequestsSpacesDatabaseManager.SQL_COMMAND_CREATE_TABLE);
        sqLiteDatabase.execSQL(RegistersDatabaseManager.SQL_COMMAND_CREATE_TABLE);
        sqLiteDatabase.execSQL(EventsDatabaseManager.SQL_COMMAND_CREATE_TABLE);
        sqLiteDatabase.execSQL(ScreensDatabaseManager.SQL_COMMAND_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {}

    protected DatabaseManager(Context context) {
        // The application context is passed because subclasses hold their instance in a static
        // field, and an Activity context kept there would stay alive with it.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

}
