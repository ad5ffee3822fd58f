package com.lanrenix.androidnativemanager;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Process-wide log that appends each message, after its time, to one file in the app's own files
 * folder.
 */
public class LogsManager {
    private static LogsManager ourInstance;
    private static final String LOG_FILE_NAME = "AndroidNativeManager.log";

    private File mLogFile;

    /**
     * Creates the single instance lazily on first call; later calls return the same object.
     */
    public static LogsManager getInstance(Context context)
    {
        if (ourInstance == null) {
            ourInstance = new LogsManager(context);
        }

        return ourInstance;
    }

    private LogsManager(Context context) {
        // The app's own files folder needs no storage permission.
        mLogFile = new File(context.getApplicationContext().getFilesDir(), LOG_FILE_NAME);
    }

    /**
     * synchronized, so lines written through this instance do not interleave. The file is opened
     * for append and closed on each message.
     */
    public synchronized void logMessage(String message) throws IOException {
        // A new formatter each call, since SimpleDateFormat is not thread-safe. Locale.US keeps
        // the digits ASCII.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(mLogFile, true), StandardCharsets.UTF_8)) {
            writer.write(time + " " + message + "\n");
        }
    }
}
