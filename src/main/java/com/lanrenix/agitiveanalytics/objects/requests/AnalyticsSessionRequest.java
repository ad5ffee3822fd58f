/*
 * Builds the POST fields that report a session's length: the base session_id, then session_time
 * written as decimal text.
 */
package com.lanrenix.agitiveanalytics.objects.requests;

import java.util.Map;

import org.json.JSONException;

/**
 * Adds session_time, the session's time in whole seconds, to the session_id.
 */
public class AnalyticsSessionRequest extends AnalyticsRequest {

    public static class Builder {
        private String mSessionID;
        /**
         * A primitive, so it is 0 when setSessionTime is never called, and the request then posts
         * "0".
         */
        private long mSessionTime;

        public Builder setSessionID(String sessionID) {
            mSessionID = sessionID;
            return this;
        }

        public Builder setSessionTime(long sessionTime) {
            mSessionTime = sessionTime;
            return this;
        }

        public AnalyticsSessionRequest build() {
            return new AnalyticsSessionRequest(mSessionID, mSessionTime);
        }
    }

    private final long mSessionTime;

    @Override
    public Map<String, String> getData() throws JSONException {
        Map<String, String> data = super.getData();
        // String.valueOf gives plain digits, e.g. 61 becomes "61"; the value is posted as given,
        // with no unit change here.
        data.put("session_time", String.valueOf(mSessionTime));
        return data;
    }

    private AnalyticsSessionRequest(String sessionID, long sessionTime) {
        super(sessionID);
        mSessionTime = sessionTime;
    }
}
