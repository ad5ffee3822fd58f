package com.lanrenix;

import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The code's singletons outlive one Robolectric test, and each test has an application and files
 * of its own: forget them before each test so that the code makes them anew.
 */
public final class Singletons {
    /**
     * Classes and fields are found by name at run time, so renaming any of them breaks reset only
     * when it runs.
     */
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
        // An older AnalyticsManager's send thread would wake within the minute and send this
        // test's data to its own listener: end it (it prints the InterruptedException).
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // One frame of an AnalyticsManager inner or anonymous class is enough to interrupt
            // that thread.
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.lanrenix.agitiveanalytics.AnalyticsManager$")) {
                    thread.getKey().interrupt();
                    break;
                }
            }
        }
        for (String[] classAndField : FIELDS) {
            Field field = Class.forName(classAndField[0]).getDeclaredField(classAndField[1]);
            field.setAccessible(true);
            Object instance = field.get(null);
            // Database helpers are closed before being dropped, so the next test's helper opens
            // its own files.
            if (instance instanceof SQLiteOpenHelper) {
                ((SQLiteOpenHelper) instance).close();
            }
            // With the field null, a lazy getter such as HTTPManager.getInstance builds a new
            // instance for the next test.
            field.set(null, null);
        }
    }

    private Singletons() {}
}
