package com.lanrenix;

import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;

/**
 * The code's singletons outlive one Robolectric test, and each test has an application and files
 * of its own: forget them before each test so that the code makes them anew.
 */
public final class Singletons {
    private static final String[][] FIELDS = {
            {"com.lanrenix.agitiveanalytics.AnalyticsManager", "sAnalyticsManager"},
            {"com.lanrenix.agitiveanalytics.SessionTimeManager", "sSessionTimeManager"},
            {"com.lanrenix.agitiveanalytics.database.events.EventsDatabaseManager", "sEventsDatabaseManager"},
            {"com.lanrenix.agitiveanalytics.database.registers.RegistersDatabaseManager", "sRegistersDatabaseManager"},
            {"com.lanrenix.agitiveanalytics.database.requestsspaces.RequestsSpacesDatabaseManager", "sRequestsSpacesDatabaseManager"},
            {"com.lanrenix.agitiveanalytics.database.screens.ScreensDatabaseManager", "sScreensDatabaseManager"},
            {"com.lanrenix.androidnativemanager.SharedPreferencesManager", "ourInstance"},
            {"com.lanrenix.androidnativemanager.HTTPManager", "ourInstance"},
            {"com.lanrenix.androidnativemanager.LogsManager", "ourInstance"},
    };

    public static void reset() throws Exception {
        for (String[] classAndField : FIELDS) {
            Field field = Class.forName(classAndField[0]).getDeclaredField(classAndField[1]);
            field.setAccessible(true);
            Object instance = field.get(null);
            if (instance instanceof SQLiteOpenHelper) {
                ((SQLiteOpenHelper) instance).close();
            }
            field.set(null, null);
        }
    }

    private Singletons() {}
}
