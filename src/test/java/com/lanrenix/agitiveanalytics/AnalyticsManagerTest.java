/*
 * Robolectric tests of AnalyticsManager. They drive it only through register, logEvent, logScreen
 * and activity pause and resume, and they check what its send pass hands a RecordingListener. Each
 * test starts from Singletons.reset, so the manager and its databases are made anew. Each register
 * opens a new requests space and runs a pass before returning, so most assertions read the
 * listener right after it. The tests fix the pass order: spaces go oldest first, and within a
 * space the register, then its data batches, then the session; a refusal or an unsent register
 * stops the later spaces.
 */
package com.lanrenix.agitiveanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.lanrenix.Singletons;
import com.lanrenix.agitiveanalytics.database.requestsspaces.RequestsSpacesDatabaseManager;
import com.lanrenix.agitiveanalytics.exceptions.LanrenixAnalyticsException;
import com.lanrenix.agitiveanalytics.objects.requests.AnalyticsEventsRequest;
import com.lanrenix.agitiveanalytics.objects.requests.AnalyticsRegisterRequest;
import com.lanrenix.agitiveanalytics.objects.requests.AnalyticsRequest;
import com.lanrenix.agitiveanalytics.objects.requests.AnalyticsScreensRequest;
import com.lanrenix.agitiveanalytics.objects.requests.AnalyticsSessionRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The Robolectric runner supplies the Application, the activity controllers and the external
 * storage shadow that these tests use.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {

    /** Keeps what each request posts, in order, and answers as told. */
    private static class RecordingListener implements AnalyticsManager.AnalyticsManagerListener {
        /**
         * mKinds and mData are filled together, so the same index names a request and its fields.
         */
        final List<String> mKinds = new ArrayList<>();
        final List<Map<String, String>> mData = new ArrayList<>();
        /**
         * Only the register and events answers can be switched; screens are always accepted, and
         * the session callback returns nothing.
         */
        boolean mAcceptRegister = true;
        boolean mAcceptEvents = true;

        /**
         * getData can throw JSONException, which the callbacks cannot pass on as a checked
         * exception, so it becomes an AssertionError that fails the test.
         */
        private boolean record(String kind, AnalyticsRequest request, boolean answer) {
            try {
                mKinds.add(kind);
                mData.add(request.getData());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return answer;
        }

        @Override
        public boolean onRegisterRequestReady(AnalyticsRegisterRequest request) {
            return record("register", request, mAcceptRegister);
        }

        @Override
        public boolean onEventsRequestReady(AnalyticsEventsRequest request) {
            return record("events", request, mAcceptEvents);
        }

        @Override
        public boolean onScreensRequestReady(AnalyticsScreensRequest request) {
            return record("screens", request, true);
        }

        @Override
        public void onSessionRequestReady(AnalyticsSessionRequest request) {
            record("session", request, true);
        }

        Map<String, String> last(String kind) {
            // lastIndexOf gives -1 for a kind that was never handed, and get(-1) then throws
            // IndexOutOfBoundsException.
            return mData.get(mKinds.lastIndexOf(kind));
        }

        /**
         * Clears both lists together so their indexes stay paired.
         */
        void clear() {
            mKinds.clear();
            mData.clear();
        }
    }

    private Application mApplication;
    private RecordingListener mListener;

    @Before
    public void setUp() throws Exception {
        // Runs before anything reads the application, so no manager, open database or send thread
        // from an earlier test carries over.
        Singletons.reset();
        mApplication = RuntimeEnvironment.getApplication();
        mListener = new RecordingListener();
    }

    private AnalyticsManager manager(AnalyticsManager.Mode mode) {
        // The listener is set right after creation, before any register call in the test.
        AnalyticsManager analyticsManager = AnalyticsManager.getAnalyticsManager(mApplication, mode);
        analyticsManager.setListener(mListener);
        return analyticsManager;
    }

    private long lastSpace() throws LanrenixAnalyticsException {
        // The database ID of the newest space, the one the last register opened.
        return RequestsSpacesDatabaseManager.getRequestsSpacesDatabaseManager(mApplication).getLastRequestsSpaceDatabaseID();
    }

    @Test
    public void registerHandsTheRegisterThenTheSessionAndForgetsAnAcceptedRegister() throws Exception {
        AnalyticsManager analyticsManager = manager(AnalyticsManager.Mode.RELEASE);

        analyticsManager.register("game", "1.0", "en");

        // One register call opens a space and hands its register, then its session, in the same
        // pass.
        assertEquals(List.of("register", "session"), mListener.mKinds);
        Map<String, String> register = mListener.mData.get(0);
        assertEquals("game", register.get("application_id"));
        assertEquals("1.0", register.get("application_version"));
        assertEquals("en", register.get("application_language"));
        String sessionID = register.get("session_id");
        // The session ID is 36 characters long, and the same ID ties both requests to one space.
        assertEquals(36, sessionID.length());
        assertEquals(sessionID, mListener.mData.get(1).get("session_id"));
        // The fresh space has no stored time yet, so session_time is 0.
        assertEquals("0", mListener.mData.get(1).get("session_time"));

        mListener.clear();
        analyticsManager.register("game", "1.1", "en");

        // The first space is sent again (its session only), emptied and removed; the second follows.
        assertEquals(List.of("session", "register", "session"), mListener.mKinds);
        // The first session handed belongs to the old space, which shows that spaces go oldest
        // first.
        assertEquals(sessionID, mListener.mData.get(0).get("session_id"));
        assertEquals("1.1", mListener.last("register").get("application_version"));
        // A false result confirms that the old space is gone.
        assertFalse(RequestsSpacesDatabaseManager.getRequestsSpacesDatabaseManager(mApplication).hasMoreThanOneRequestsSpace());
    }

    @Test
    public void anUnknownRequestsSpaceHasNoSessionID() {
        RequestsSpacesDatabaseManager spaces = RequestsSpacesDatabaseManager.getRequestsSpacesDatabaseManager(mApplication);

        // The fresh database holds no space with ID 7, and the message names the ID that was asked
        // for.
        assertEquals("No requests space: 7",
                assertThrows(LanrenixAnalyticsException.class, () -> spaces.getSessionID(7)).getMessage());
    }

    @Test
    public void aFailedMinutePassDoesNotEndTheNextOnes() throws Exception {
        AnalyticsManager analyticsManager = AnalyticsManager.getAnalyticsManager(mApplication, AnalyticsManager.Mode.RELEASE);
        // No listener yet: the register's own pass and the first minute's pass throw.
        assertThrows(LanrenixAnalyticsException.class, () -> analyticsManager.register("game", "1.0", "en"));
        // Waits past one minute, so the first timed pass has run while no listener is set.
        Thread.sleep(61000);
        analyticsManager.setListener(mListener);

        // Polls every 100 ms, up to 650 times or about 65 s, until a later timed pass hands the
        // register and the session.
        for (int i = 0; i < 650 && mListener.mKinds.size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of("register", "session"), mListener.mKinds);
    }

    @Test
    public void logEventBeforeAnyRegisterHasNoRequestsSpace() {
        try {
            // No register has run in this fresh database, so there is no space to hold the event.
            manager(AnalyticsManager.Mode.RELEASE).logEvent("c", "a", "l", new JSONObject());
            fail();
        } catch (LanrenixAnalyticsException e) {
            assertEquals("No requests space", e.getMessage());
        }
    }

    @Test
    public void eventsGoInBatchesOfTenOldestFirst() throws Exception {
        AnalyticsManager analyticsManager = manager(AnalyticsManager.Mode.RELEASE);
        analyticsManager.register("game", "1.0", "en");
        for (int i = 0; i < 12; i++) {
            // Labels and scores match the loop index, so the order can be checked; the 2 ms sleep
            // keeps the timestamps apart.
            analyticsManager.logEvent("level", "won", String.valueOf(i), new JSONObject().put("score", i));
            Thread.sleep(2);
        }
        // Drops the first register's requests, so only the second pass is compared.
        mListener.clear();

        analyticsManager.register("game", "1.0", "en");

        // The 12 events give one full batch of 10 and one of 2 before the old space's session; the
        // new space's register and session follow.
        assertEquals(List.of("events", "events", "session", "register", "session"), mListener.mKinds);
        JSONArray first = new JSONArray(mListener.mData.get(0).get("events"));
        JSONArray second = new JSONArray(mListener.mData.get(1).get("events"));
        assertEquals(10, first.length());
        assertEquals(2, second.length());
        JSONObject oldest = first.getJSONObject(0);
        assertEquals("level", oldest.getString("category"));
        assertEquals("won", oldest.getString("action"));
        assertEquals("0", oldest.getString("label"));
        assertEquals(0, oldest.getJSONObject("arguments").getInt("score"));
        // The first batch starts no later than the second, so batches go oldest first.
        assertTrue(oldest.getLong("timestamp") <= second.getJSONObject(0).getLong("timestamp"));
        // The second batch holds labels 10 and 11 and ends with the newest.
        assertEquals("11", second.getJSONObject(1).getString("label"));
    }

    @Test
    public void aRefusedBatchIsKeptForTheNextPass() throws Exception {
        AnalyticsManager analyticsManager = manager(AnalyticsManager.Mode.RELEASE);
        analyticsManager.register("game", "1.0", "en");
        analyticsManager.logEvent("c", "a", "kept", new JSONObject());
        // From here the events answer is false, while register and screens are still accepted.
        mListener.mAcceptEvents = false;
        mListener.clear();

        // Opens a second space and runs a pass over the first, whose register was already accepted
        // and is not handed again.
        analyticsManager.register("game", "1.0", "en");

        // The refusal ends the events of that pass, and a space with data left is not removed.
        assertEquals(List.of("events", "session"), mListener.mKinds);
        assertTrue(RequestsSpacesDatabaseManager.getRequestsSpacesDatabaseManager(mApplication).hasMoreThanOneRequestsSpace());

        mListener.mAcceptEvents = true;
        mListener.clear();
        analyticsManager.register("game", "1.0", "en");

        // The refused event is the first request handed once events are accepted again.
        assertEquals("kept", new JSONArray(mListener.mData.get(0).get("events")).getJSONObject(0).getString("label"));
        // After the kept batch and its session the first space goes, then the second and third
        // spaces each hand their register and session.
        assertEquals(List.of("events", "session", "register", "session", "register", "session"), mListener.mKinds);
    }

    @Test
    public void anUnsentRegisterHoldsBackTheRestOfItsSpace() throws Exception {
        AnalyticsManager analyticsManager = manager(AnalyticsManager.Mode.RELEASE);
        // Refused from the start, so the first space's register stays unsent.
        mListener.mAcceptRegister = false;
        analyticsManager.register("game", "1.0", "en");
        analyticsManager.logEvent("c", "a", "l", new JSONObject());
        mListener.clear();

        analyticsManager.register("game", "2.0", "en");

        // Only the oldest space's register is tried; its event and the newer space wait.
        assertEquals(List.of("register"), mListener.mKinds);
        // The register tried again is the first space's, version 1.0.
        assertEquals("1.0", mListener.mData.get(0).get("application_version"));

        mListener.mAcceptRegister = true;
        mListener.clear();
        analyticsManager.register("game", "3.0", "en");

        // Space one hands its register, event and session; spaces two and three each hand a
        // register and a session, seven requests in all.
        assertEquals(List.of("register", "events", "session", "register", "session", "register", "session"),
                mListener.mKinds);
        // Index 3 is the second space's register, which carries version 2.0.
        assertEquals("2.0", mListener.mData.get(3).get("application_version"));
    }

    @Test
    public void screensAreHandedWithTheirNames() throws Exception {
        AnalyticsManager analyticsManager = manager(AnalyticsManager.Mode.RELEASE);
        analyticsManager.register("game", "1.0", "en");
        analyticsManager.logScreen("menu");
        mListener.clear();

        analyticsManager.register("game", "1.0", "en");

        // With no events logged, the screens request is the first one handed.
        assertEquals("screens", mListener.mKinds.get(0));
        JSONObject screen = new JSONArray(mListener.mData.get(0).get("screens")).getJSONObject(0);
        assertEquals("menu", screen.getString("name"));
        // A positive timestamp shows that the screen's time was taken and written in epoch
        // milliseconds.
        assertTrue(screen.getLong("timestamp") > 0);
    }

    @Test
    public void pausingAnActivityStoresTheSessionTimeOnTheSpaceBeforeTheNextResumes() throws Exception {
        AnalyticsManager analyticsManager = manager(AnalyticsManager.Mode.RELEASE);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        analyticsManager.register("game", "1.0", "en");
        long space = lastSpace();
        // At least 50 ms of session time pass before the pause.
        Thread.sleep(50);

        // A send pass holds the manager while one activity pauses and the next one resumes.
        synchronized (analyticsManager) {
            activity.pause();
            Robolectric.buildActivity(Activity.class).setup();
            Thread.sleep(100);
        }

        long stored = 0;
        // Polls up to 200 times, every 10 ms, about 2 s in all, because the time may be stored
        // only after the manager is released.
        for (int i = 0; i < 200 && stored == 0; i++) {
            Thread.sleep(10);
            stored = RequestsSpacesDatabaseManager.getRequestsSpacesDatabaseManager(mApplication).getSessionTime(space);
        }
        // The stored time is in milliseconds, so it covers at least the 50 ms slept.
        assertTrue("stored " + stored, stored >= 50);
    }

    @Test
    public void theSessionRequestCarriesWholeSeconds() throws Exception {
        AnalyticsManager analyticsManager = manager(AnalyticsManager.Mode.RELEASE);
        analyticsManager.register("game", "1.0", "en");
        // Writes 61500 ms straight into the database as the space's time.
        RequestsSpacesDatabaseManager.getRequestsSpacesDatabaseManager(mApplication).updateSessionTime(lastSpace(), 61500);
        mListener.clear();

        analyticsManager.register("game", "1.0", "en");

        // 61500 ms is 61.5 s and is posted as 61, so the fraction is dropped, not rounded up; it
        // is the first request because nothing else waits.
        assertEquals("61", mListener.mData.get(0).get("session_time"));
    }

    @Test
    public void debugModeDumpsTheDatabaseOnEachRegister() throws Exception {
        // Storage is marked as mounted, since DEBUG mode refuses to work without it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        manager(AnalyticsManager.Mode.DEBUG).register("game", "1.0", "en");

        // One register gives exactly one dump, named LanrenixAnalyticsDatabase followed by digits
        // and .db.
        File[] dumps = new File(Environment.getExternalStorageDirectory(), "LanrenixAnalytics").listFiles();
        assertEquals(1, dumps.length);
        assertTrue(dumps[0].getName(), dumps[0].getName().matches("LanrenixAnalyticsDatabase\\d+\\.db"));
        // The dump is taken before the send pass, so it still holds the register that was then sent.
        SQLiteDatabase dump = SQLiteDatabase.openDatabase(dumps[0].getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, DatabaseUtils.queryNumEntries(dump, "Registers"));
        dump.close();
        // The dump did not stop the pass: both requests were still handed.
        assertEquals(List.of("register", "session"), mListener.mKinds);
    }

    @Test
    public void debugModeRefusesWithoutStorage() throws Exception {
        // With storage unmounted, the DEBUG register throws before any request.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        try {
            manager(AnalyticsManager.Mode.DEBUG).register("game", "1.0", "en");
            fail();
        } catch (LanrenixAnalyticsException e) {
            assertEquals("Storage not available", e.getMessage());
        }
        // Nothing reached the listener, so the check failed before the send pass.
        assertTrue(mListener.mKinds.isEmpty());
    }

    @Test
    public void releaseModeTouchesNoStorage() throws Exception {
        // Storage is mounted, so only the mode keeps the dump folder from being made.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        manager(AnalyticsManager.Mode.RELEASE).register("game", "1.0", "en");

        // RELEASE creates no LanrenixAnalytics folder, even with storage available.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "LanrenixAnalytics").exists());
    }
}
