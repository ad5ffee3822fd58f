package com.lanrenix.agitiveanalytics.objects.requests;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * A request handed to the listener: its POST fields, led by the session_id of its requests space.
 */
public abstract class AnalyticsRequest {
    private final String mSessionID;

    protected AnalyticsRequest(String sessionID) {
        mSessionID = sessionID;
    }

    public Map<String, String> getData() throws JSONException {
        // LinkedHashMap keeps insertion order, so session_id always comes first and each
        // subclass's fields follow in the order they are put.
        Map<String, String> data = new LinkedHashMap<>();
        data.put("session_id", mSessionID);
        return data;
    }

    @Override
    public String toString() {
        // If getData throws, toString falls back to the session id and the error text and does not
        // throw itself.
        try {
            return getClass().getSimpleName() + getData();
        } catch (JSONException e) {
            return getClass().getSimpleName() + "{session_id=" + mSessionID + ", " + e.getMessage() + "}";
        }
    }
}
