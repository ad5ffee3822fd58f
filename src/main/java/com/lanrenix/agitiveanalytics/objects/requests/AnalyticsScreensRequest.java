/*
 * Builds the POST fields for a batch of shown screens: getData appends the Screens list, written
 * by Screens.toJSON as one JSON array string, after the base map's session_id.
 */
package com.lanrenix.agitiveanalytics.objects.requests;

import com.lanrenix.agitiveanalytics.objects.Screens;

import java.util.Map;

import org.json.JSONException;

/**
 * Adds screens, a JSON array of {name, timestamp}, to the session_id.
 */
public class AnalyticsScreensRequest extends AnalyticsRequest {

    public static class Builder {
        private String mSessionID;
        private Screens mScreens;

        public Builder setSessionID(String sessionID) {
            mSessionID = sessionID;
            return this;
        }

        public Builder setScreens(Screens screens) {
            mScreens = screens;
            return this;
        }

        /**
         * Nothing is checked here; getData reads the Screens, so setScreens must be called first.
         */
        public AnalyticsScreensRequest build() {
            return new AnalyticsScreensRequest(mSessionID, mScreens);
        }
    }

    private final Screens mScreens;

    @Override
    public Map<String, String> getData() throws JSONException {
        Map<String, String> data = super.getData();
        // An empty Screens list is posted as the string [].
        data.put("screens", mScreens.toJSON().toString());
        return data;
    }

    private AnalyticsScreensRequest(String sessionID, Screens screens) {
        super(sessionID);
        mScreens = screens;
    }
}
