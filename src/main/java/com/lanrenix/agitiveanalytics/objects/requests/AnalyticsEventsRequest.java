/*
 * Request whose POST fields are the inherited session_id followed by events, the Events list
 * written as one JSON array string; the listener reads them through getData.
 */
package com.lanrenix.agitiveanalytics.objects.requests;

import com.lanrenix.agitiveanalytics.objects.Events;

import java.util.Map;

import org.json.JSONException;

/**
 * Adds events, a JSON array of {category, action, label, arguments, timestamp}, to the session_id.
 */
public class AnalyticsEventsRequest extends AnalyticsRequest {

    public static class Builder {
        private String mSessionID;
        private Events mEvents;

        public Builder setSessionID(String sessionID) {
            mSessionID = sessionID;
            return this;
        }

        public Builder setEvents(Events events) {
            mEvents = events;
            return this;
        }

        /**
         * build checks neither value, so the caller must set the events before getData runs,
         * because getData reads them.
         */
        public AnalyticsEventsRequest build() {
            return new AnalyticsEventsRequest(mSessionID, mEvents);
        }
    }

    private final Events mEvents;

    @Override
    public Map<String, String> getData() throws JSONException {
        Map<String, String> data = super.getData();
        // Added after the base map's entry, so in the LinkedHashMap order events comes second,
        // after session_id.
        data.put("events", mEvents.toJSON().toString());
        return data;
    }

    private AnalyticsEventsRequest(String sessionID, Events events) {
        super(sessionID);
        mEvents = events;
    }
}
