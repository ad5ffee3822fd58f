/*
 * Adds up session time in milliseconds as a series of counted periods, each running from a begin
 * timestamp to the moment a pause or update is called. One process-wide instance starts from the
 * time stored in the newest requests space, so a restarted process continues that total, and
 * startNewSession resets it to zero. A begin timestamp must be set by startNewSession or
 * resumeSession before pauseSession or updateTime, or they throw. All methods lock the instance.
 */
package com.lanrenix.agitiveanalytics;

import android.content.Context;

import com.lanrenix.agitiveanalytics.database.requestsspaces.RequestsSpacesDatabaseManager;
import com.lanrenix.agitiveanalytics.exceptions.LanrenixAnalyticsException;

import java.util.Date;

public class SessionTimeManager {
    /////////////////////////////////////////////////////////////////////////////////////////////////
    ///Private static members:
    private static SessionTimeManager sSessionTimeManager = null;

    /////////////////////////////////////////////////////////////////////////////////////////////////
    ///Private members:
    private long mSessionTimeMilliseconds;
    /**
     * Null after a restart until startNewSession or resumeSession sets it.
     */
    private Date mSessionPeriodBeginTimestamp = null;
    private Date mSessionPeriodEndTimestamp = null;

    /////////////////////////////////////////////////////////////////////////////////////////////////
    ///Public static functions:
    public static synchronized SessionTimeManager getSessionTimeManager(Context context) throws
            LanrenixAnalyticsException {
        if (sSessionTimeManager == null) {
            sSessionTimeManager = new SessionTimeManager(context);
        }

        return sSessionTimeManager;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///Public functions:
    public synchronized void startNewSession() {
        mSessionPeriodBeginTimestamp = new Date();
        mSessionTimeMilliseconds = 0;
    }

    public synchronized void pauseSession() throws LanrenixAnalyticsException {
        mSessionPeriodEndTimestamp = new Date();
        if (mSessionPeriodBeginTimestamp == null) {
            throw new LanrenixAnalyticsException("No session period begin timestamp");
        }
        // With a begin at 1,000 ms and an end at 4,500 ms, 3,500 ms is added to the total.
        mSessionTimeMilliseconds += mSessionPeriodEndTimestamp.getTime() - mSessionPeriodBeginTimestamp.getTime();
    }

    public synchronized void resumeSession() {
        // Only moves the begin forward; the total stays as it was, so time spent paused is not
        // counted.
        mSessionPeriodBeginTimestamp = new Date();
    }

    public synchronized long getSessionTimeMilliseconds() {
        return mSessionTimeMilliseconds;
    }

    public synchronized void updateTime() throws LanrenixAnalyticsException {
        pauseSession();
        // The counted period now ends here, so the next update does not count it again
        mSessionPeriodBeginTimestamp = mSessionPeriodEndTimestamp;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///Private functions:
    private SessionTimeManager(Context context) throws LanrenixAnalyticsException {
        // Reads the stored time from the newest space, so the total continues from that value;
        // with no space, the total starts at zero.
        boolean hasRequestsSpace = RequestsSpacesDatabaseManager.getRequestsSpacesDatabaseManager(context)
                .hasRequestsSpace();
        if (hasRequestsSpace) {
            long lastRequestsSpaceDatabaseID = RequestsSpacesDatabaseManager.getRequestsSpacesDatabaseManager(context)
                    .getLastRequestsSpaceDatabaseID();
            mSessionTimeMilliseconds = RequestsSpacesDatabaseManager.getRequestsSpacesDatabaseManager(context)
                    .getSessionTime(lastRequestsSpaceDatabaseID);
        }
        else {
            mSessionTimeMilliseconds = 0;
        }
    }
}
