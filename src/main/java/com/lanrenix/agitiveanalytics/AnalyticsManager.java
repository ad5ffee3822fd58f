/*
 * Buffers registrations, events and screen views in local databases, grouped into requests spaces,
 * one per session that register starts, and hands them in batches to a listener that reports
 * whether each batch was delivered. One instance exists per process. Its constructor hooks
 * activity pause and resume to session timing and starts a thread that, every minute while not
 * paused, copies the database in DEBUG mode and runs a send pass. Public methods and the
 * background pass lock the instance, so logging and sending never interleave. A pass that finds a
 * requests space throws if no listener is set.
 */
package com.lanrenix.agitiveanalytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import com.lanrenix.agitiveanalytics.database.DatabaseManager;
import com.lanrenix.agitiveanalytics.database.events.EventsDatabaseManager;
import com.lanrenix.agitiveanalytics.database.registers.RegistersDatabaseManager;
import com.lanrenix.agitiveanalytics.database.requestsspaces.RequestsSpacesDatabaseManager;
import com.lanrenix.agitiveanalytics.database.screens.ScreensDatabaseManager;
import com.lanrenix.agitiveanalytics.exceptions.LanrenixAnalyticsException;
import com.lanrenix.agitiveanalytics.objects.requests.AnalyticsEventsRequest;
import com.lanrenix.agitiveanalytics.objects.requests.AnalyticsRegisterRequest;
import com.lanrenix.agitiveanalytics.objects.requests.AnalyticsScreensRequest;
import com.lanrenix.agitiveanalytics.objects.requests.AnalyticsSessionRequest;
import com.bystysz.androidfilesmanager.AndroidFilesManager;

import java.io.File;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsManager {

    /////////////////////////////////////////////////////////////////////////////////////////////////
    ///Classes:
    public enum Mode { RELEASE, DEBUG }

    ///Listener
    public interface AnalyticsManagerListener {
        /**
         * Returning true means the request was delivered, so its rows are deleted; false keeps
         * them for a later pass and also stops the rest of the pass for that space, because
         * sendRequests checks for a remaining register.
         */
        boolean onRegisterRequestReady(AnalyticsRegisterRequest analyticsRegisterRequest);
        /**
         * Returning false ends the event batches for this pass and keeps the unsent rows, but the
         * pass still goes on to screens and session time.
         */
        boolean onEventsRequestReady(AnalyticsEventsRequest analyticsEventsRequest);
        /**
         * Returning false works as it does for events: the remaining screens stay stored and the
         * session request is still sent.
         */
        boolean onScreensRequestReady(AnalyticsScreensRequest analyticsScreensRequest);
        /**
         * No delivery result is returned, so session time is reported again on every pass that
         * gets past the register and is never removed.
         */
        void onSessionRequestReady(AnalyticsSessionRequest analyticsSessionRequest);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    ///Private static final members:
    private static final int DATA_COUNT_IN_REQUEST = 10;
    /**
     * Sixty seconds of 1000 ms each, the background thread's sleep before each send pass.
     */
    private static final int SEND_ANALYTICS_TIME_INTERVAL_MILLISECOND = 1000*60;
    /**
     * Folder under external storage that receives the DEBUG database copies.
     */
    private static final String DATABASE_DUMPS_DIRECTORY_NAME = "LanrenixAnalytics";
    /**
     * getDatabaseFileName splits the name at the last occurrence of this character.
     */
    private static final char FILE_EXTENSION_FIRST_CHAR = '.';

    /////////////////////////////////////////////////////////////////////////////////////////////////
    ///Private static members:
    private static AnalyticsManager sAnalyticsManager = null;

    /////////////////////////////////////////////////////////////////////////////////////////////////
    ///Public static functions:
    public synchronized static AnalyticsManager getAnalyticsManager(Application application, Mode mode) {
        // Only the first call's application and mode are used; later calls return the same
        // instance and ignore their arguments.
        if (sAnalyticsManager == null) {
            sAnalyticsManager = new AnalyticsManager(application, mode);
        }

        return sAnalyticsManager;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    ///Private members:
    private Context mContext;
    private AnalyticsManagerListener mAnalyticsManagerListener;
    /**
     * Space that new events, screens and session time are written to. It is set by register, or
     * filled lazily from the last stored space after the process restarts.
     */
    private Long mRequestsSpaceDatabaseID;
    /**
     * False between an activity pause and the next resume; the background thread waits on this
     * object's monitor until resumeSession sets it and notifies.
     */
    private boolean mCanRunTasks;
    private Mode mMode;
    /**
     * Runs the pause and resume work one at a time, in the order the activities report it.
     */
    private ExecutorService mLifecycleExecutor;

    /////////////////////////////////////////////////////////////////////////////////////////////////
    ///Public functions:
    public synchronized void setListener(AnalyticsManagerListener analyticsManagerListener) {
        mAnalyticsManagerListener = analyticsManagerListener;
    }

    public synchronized void register(String registerKey, String registerValue,
                                      String registerOtherInfo) throws LanrenixAnalyticsException, JSONException {
        // Resets the accumulated time to zero and starts a new counted period, so the new space
        // begins with a fresh session time.
        SessionTimeManager.getSessionTimeManager(mContext).startNewSession();

        String sessionID = UUID.randomUUID().toString();
        Date sessionDate = new Date();

        // Creates a new space with a random session id and the current date; every later log in
        // this process goes into it.
        mRequestsSpaceDatabaseID = RequestsSpacesDatabaseManager.getRequestsSpacesDatabaseManager(mContext)
                .addRequestsSpaceAndGetDatabaseID(sessionID, sessionDate);

        RegistersDatabaseManager.getRegistersDatabaseManager(mContext).addRegister(registerKey, registerValue,
                registerOtherInfo, mRequestsSpaceDatabaseID);

        // In DEBUG mode a failed copy throws here, before anything is sent.
        copyDatabase(mMode);

        // Sends at once instead of waiting up to a minute for the background pass.
        sendRequests();
    }

    public synchronized void logEvent(String eventCategory, String eventAction,
                                      String eventLabel, JSONObject otherData) throws LanrenixAnalyticsException {
        Date date = new Date();
        // Falls back to the newest stored space; this throws when register has never created one.
        if (mRequestsSpaceDatabaseID == null) {
            mRequestsSpaceDatabaseID = getLastRequestsSpaceDatabaseID();
        }
        EventsDatabaseManager.getEventsDatabaseManager(mContext).addEvent(eventCategory, eventAction,
                eventLabel, otherData, date, mRequestsSpaceDatabaseID);

        // Counts the time since the previous update or resume, then writes the total into the
        // space so it is kept across restarts.
        SessionTimeManager.getSessionTimeManager(mContext).updateTime();
        setCurrentSessionTimeInSpace();
    }

    public synchronized void logScreen(String screenName) throws LanrenixAnalyticsException {
        Date date = new Date();
        if (mRequestsSpaceDatabaseID == null) {
            mRequestsSpaceDatabaseID = getLastRequestsSpaceDatabaseID();
        }
        // Same lazy lookup and timing as logEvent, applied to a screen row.
        ScreensDatabaseManager.getScreensDatabaseManager(mContext).addScreen(screenName, date, mRequestsSpaceDatabaseID);

        SessionTimeManager.getSessionTimeManager(mContext).updateTime();
        setCurrentSessionTimeInSpace();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    ///Private functions:
    private void sendRequests() throws LanrenixAnalyticsException, JSONException {
        // Works on the oldest space first, so earlier sessions are drained before later ones.
        if (!RequestsSpacesDatabaseManager.getRequestsSpacesDatabaseManager(mContext).hasRequestsSpace()) {
            return;
        }
        long requestsSpaceDatabaseID = RequestsSpacesDatabaseManager.getRequestsSpacesDatabaseManager(mContext).getFirstRequestsSpaceDatabaseID();
        String sessionID = RequestsSpacesDatabaseManager.getRequestsSpacesDatabaseManager(mContext).getSessionID(requestsSpaceDatabaseID);

        sendRegisterRequests(requestsSpaceDatabaseID, sessionID);

        // A register the listener did not accept blocks events, screens and session time for that
        // space, so nothing of the session is sent before its register.
        if (RegistersDatabaseManager.getRegistersDatabaseManager(mContext).hasRegister(requestsSpaceDatabaseID)) {
            return ;
        }

        sendEventsRequests(requestsSpaceDatabaseID, sessionID);

        sendScreensRequests(requestsSpaceDatabaseID, sessionID);
        sendSessionRequests(requestsSpaceDatabaseID, sessionID);

        // Once the oldest space is empty and another exists, it is deleted and the pass recurses
        // into the next one. For example, with spaces A and B, draining A removes it and B is
        // processed; B is kept even when empty, because logging falls back to the newest space.
        if (!RegistersDatabaseManager.getRegistersDatabaseManager(mContext).hasRegister(requestsSpaceDatabaseID) &&
                !EventsDatabaseManager.getEventsDatabaseManager(mContext).hasEvents(requestsSpaceDatabaseID) &&
                !ScreensDatabaseManager.getScreensDatabaseManager(mContext).hasScreens(requestsSpaceDatabaseID) &&
                RequestsSpacesDatabaseManager.getRequestsSpacesDatabaseManager(mContext).hasMoreThanOneRequestsSpace()) {
            RequestsSpacesDatabaseManager.getRequestsSpacesDatabaseManager(mContext).removeRequestsSpace(requestsSpaceDatabaseID);
            sendRequests();
        }
    }

    private void sendScreensRequests(long requestsSpaceDatabaseID, String sessionID) throws LanrenixAnalyticsException {
        // Sends batches of at most DATA_COUNT_IN_REQUEST; with all batches accepted, 23 stored
        // screens go out as 10, 10 and 3.
        while (ScreensDatabaseManager.getScreensDatabaseManager(mContext).hasScreens(requestsSpaceDatabaseID)) {
            AnalyticsScreensRequest.Builder builder = new AnalyticsScreensRequest.Builder();

            builder.setSessionID(sessionID);
            builder.setScreens(ScreensDatabaseManager.getScreensDatabaseManager(mContext).getScreens(requestsSpaceDatabaseID, DATA_COUNT_IN_REQUEST));

            // Checked inside the loop, so a missing listener only throws when there are screens to
            // send.
            if (mAnalyticsManagerListener == null) {
                throw new LanrenixAnalyticsException("Analytics manager listener not set");
            }

            boolean dataSend = mAnalyticsManagerListener.onScreensRequestReady(builder.build());

            if (dataSend) {
                // Removes rows with the same count that was read, so the next loop turn reads
                // further rows.
                ScreensDatabaseManager.getScreensDatabaseManager(mContext).removeScreens(requestsSpaceDatabaseID,
                        DATA_COUNT_IN_REQUEST);
            } else {
                // Without this return, a rejected batch would be read and offered again forever.
                return ;
            }
        }
    }

    private void sendSessionRequests(long requestsSpaceDatabaseID, String sessionID) throws LanrenixAnalyticsException {
        AnalyticsSessionRequest.Builder builder = new AnalyticsSessionRequest.Builder();

        builder.setSessionID(sessionID);

        long sessionTimeMilliseconds = RequestsSpacesDatabaseManager.getRequestsSpacesDatabaseManager(mContext)
                .getSessionTime(requestsSpaceDatabaseID);

        // Conversion truncates to whole seconds; 61,999 ms is sent as 61.
        builder.setSessionTime(TimeUnit.MILLISECONDS.toSeconds(sessionTimeMilliseconds));

        AnalyticsSessionRequest analyticsSessionRequest = builder.build();
        if (mAnalyticsManagerListener == null) {
            throw new LanrenixAnalyticsException("Analytics manager listener not set");
        } else {
            mAnalyticsManagerListener.onSessionRequestReady(analyticsSessionRequest);
        }
    }

    private void sendRegisterRequests(long requestsSpaceDatabaseID, String sessionID) throws LanrenixAnalyticsException {
        // Nothing is sent unless register left a row in this space.
        if (!RegistersDatabaseManager.getRegistersDatabaseManager(mContext)
                .hasRegister(requestsSpaceDatabaseID)) {
            return ;
        }

        AnalyticsRegisterRequest.Builder builder = new AnalyticsRegisterRequest.Builder();
        builder.setSessionID(sessionID);
        builder.setRegister(RegistersDatabaseManager.getRegistersDatabaseManager(mContext)
                .getRegister(requestsSpaceDatabaseID));

        AnalyticsRegisterRequest analyticsRegisterRequest = builder.build();
        if (mAnalyticsManagerListener == null) {
            throw new LanrenixAnalyticsException("Analytics manager listener not set");
        } else {
            boolean dataSend = mAnalyticsManagerListener.onRegisterRequestReady(analyticsRegisterRequest);

            if (dataSend) {
                // Only a delivered register is deleted; a kept one makes sendRequests stop for
                // this space.
                RegistersDatabaseManager.getRegistersDatabaseManager(mContext)
                        .removeRegister(requestsSpaceDatabaseID);
            }
        }
    }

    private long getLastRequestsSpaceDatabaseID() throws LanrenixAnalyticsException {
        // Throws instead of returning an id when register was never called, so logging before any
        // register fails.
        if (!RequestsSpacesDatabaseManager.getRequestsSpacesDatabaseManager(mContext).hasRequestsSpace()) {
            throw new LanrenixAnalyticsException("No requests space");
        }

        return RequestsSpacesDatabaseManager.getRequestsSpacesDatabaseManager(mContext).getLastRequestsSpaceDatabaseID();
    }

    private void sendEventsRequests(long requestsSpaceDatabaseID, String sessionID) throws LanrenixAnalyticsException, JSONException {
        // Same batching and stop-on-rejection rules as sendScreensRequests, applied to events.
        while (EventsDatabaseManager.getEventsDatabaseManager(mContext).hasEvents(requestsSpaceDatabaseID)) {
            AnalyticsEventsRequest.Builder builder = new AnalyticsEventsRequest.Builder();

            builder.setSessionID(sessionID);
            builder.setEvents(EventsDatabaseManager.getEventsDatabaseManager(mContext)
                    .getEvents(requestsSpaceDatabaseID, DATA_COUNT_IN_REQUEST));

            AnalyticsEventsRequest analyticsEventsRequest = builder.build();
            if (mAnalyticsManagerListener == null) {
                throw new LanrenixAnalyticsException("Analytics manager listener not set");
            } else {
                boolean dataSend = mAnalyticsManagerListener.onEventsRequestReady(analyticsEventsRequest);

                if (dataSend) {
                    EventsDatabaseManager.getEventsDatabaseManager(mContext)
                            .removeEvents(requestsSpaceDatabaseID, DATA_COUNT_IN_REQUEST);
                } else {
                    return ;
                }
            }
        }
    }

    private void copyDatabase(Mode mode) throws LanrenixAnalyticsException {
        // RELEASE mode makes no copy, so only DEBUG touches external storage.
        switch (mode) {
            case RELEASE:
                return;
            case DEBUG:
                // External storage must be mounted, or register and the background pass throw here
                // before sending.
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    throw new LanrenixAnalyticsException("Storage not available");
                }

                File databaseFile = DatabaseManager.getFile(mContext);
                File externalStorageDirectory = Environment.getExternalStorageDirectory();
                File dumpsDirectory = new File(externalStorageDirectory, DATABASE_DUMPS_DIRECTORY_NAME);
                // The folder is created once and reused; a failed mkdir throws and nothing is
                // copied.
                if (!dumpsDirectory.exists()) {
                    boolean success = dumpsDirectory.mkdir();
                    if (!success) {
                        throw new LanrenixAnalyticsException("Cannot create directory: " + dumpsDirectory.getAbsolutePath());
                    }
                }

                // A timestamped name means every copy is kept instead of being overwritten.
                String databaseFileCopyName = getDatabaseFileName(databaseFile.getName());
                File databaseFileCopy = new File(dumpsDirectory, databaseFileCopyName);
                AndroidFilesManager androidFilesManager = AndroidFilesManager.getAndroidFilesManager(mContext);
                androidFilesManager.copy(databaseFile.getAbsolutePath(), databaseFileCopy.getAbsolutePath());
                break;
            default:
                throw new LanrenixAnalyticsException("Not known mode: " + mode.name());
        }
    }

    private String getDatabaseFileName(String databaseFileName) {
        // The name must contain a dot; lastIndexOf returns -1 otherwise and substring throws.
        int extensionCharIndex = databaseFileName.lastIndexOf(FILE_EXTENSION_FIRST_CHAR);
        String withoutExtension = databaseFileName.substring(0, extensionCharIndex);
        // For "analytics.db" at millisecond time 5000, this gives "analytics5000" and the method
        // returns "analytics5000.db".
        String withoutExtensionWithTimestamp = withoutExtension + String.valueOf(new Date().getTime());
        return withoutExtensionWithTimestamp + databaseFileName.substring(extensionCharIndex, databaseFileName.length());
    }

    private void pauseSession() throws LanrenixAnalyticsException {
        // Cleared before timing is touched, so a background pass that runs after this pause waits
        // until resume.
        mCanRunTasks = false;
        SessionTimeManager.getSessionTimeManager(mContext).pauseSession();
        setCurrentSessionTimeInSpace();
    }

    private void setCurrentSessionTimeInSpace() throws LanrenixAnalyticsException {
        // Reads the running total and stores it in the current space, the value that
        // sendSessionRequests later reports.
        long sessionTimeMilliseconds = SessionTimeManager.getSessionTimeManager(mContext).getSessionTimeMilliseconds();
        if (mRequestsSpaceDatabaseID == null) {
            mRequestsSpaceDatabaseID = getLastRequestsSpaceDatabaseID();
        }
        RequestsSpacesDatabaseManager.getRequestsSpacesDatabaseManager(mContext)
                .updateSessionTime(mRequestsSpaceDatabaseID, sessionTimeMilliseconds);
    }

    private void resumeSession() throws LanrenixAnalyticsException {
        mCanRunTasks = true;

        // Callers hold this object's monitor, as notifyAll requires; this wakes the background
        // thread waiting for mCanRunTasks.
        notifyAll();

        // Starts a new counted period, so the paused interval is not added to session time.
        SessionTimeManager.getSessionTimeManager(mContext).resumeSession();
    }

    private void executeTasks(final Mode mode) throws LanrenixAnalyticsException, JSONException {
        // Copies before sending, so the DEBUG dump shows the rows this pass is about to send.
        copyDatabase(mode);
        sendRequests();
    }

    private AnalyticsManager(Application application, final Mode mode) {
        mContext = application.getApplicationContext();
        mAnalyticsManagerListener = null;
        mRequestsSpaceDatabaseID = null;
        mCanRunTasks = true;
        mMode = mode;
        // A single thread runs the queued pause and resume jobs in the order they were submitted.
        mLifecycleExecutor = Executors.newSingleThreadExecutor();

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Runs off the main thread because it needs the manager's monitor, which a send
                // pass may hold for a long time; queued after the pause of the activity before it.
                mLifecycleExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            synchronized (AnalyticsManager.this) {
                                resumeSession();
                            }
                        } catch (LanrenixAnalyticsException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Queued like resume, so a pause always runs before the next activity's resume and
                // the time is stored before the pause ends.
                mLifecycleExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            synchronized (AnalyticsManager.this) {
                                pauseSession();
                            }
                        } catch (LanrenixAnalyticsException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });

        // Runs for the life of the process and sends whatever was buffered.
        Thread sendRequestsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // Sleeps first, so the first pass starts one minute after the manager is
                        // created.
                        Thread.sleep(SEND_ANALYTICS_TIME_INTERVAL_MILLISECOND);
                        synchronized (AnalyticsManager.this) {
                            // A loop rather than an if, so the condition is checked again after
                            // each wakeup; wait releases the monitor so logging and lifecycle work
                            // can go on meanwhile.
                            while (!mCanRunTasks) {
                                AnalyticsManager.this.wait();
                            }
                            // A failed pass is printed and the next minute tries again.
                            try {
                                executeTasks(mode);
                            } catch (LanrenixAnalyticsException | JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the loop and stops all background sending.
                    e.printStackTrace();
                }
            }
        });
        sendRequestsThread.start();
    }
}
