/*
 * Holds one screen view, its name and when it was shown, and turns it into the JSON object that
 * Screens puts into a request's screens array. build throws while either value is null, so toJSON
 * never meets a null field.
 */
package com.lanrenix.agitiveanalytics.objects;

import com.lanrenix.agitiveanalytics.exceptions.LanrenixAnalyticsException;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shown screen; built only with its name and timestamp set.
 */
public class Screen {

    public static class Builder {
        private String mName;
        private Date mTimestamp;

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Builder setTimestamp(Date timestamp) {
            // The Date object itself is stored, not copied, so changing it before toJSON changes
            // the timestamp written.
            mTimestamp = timestamp;
            return this;
        }

        public Screen build() throws LanrenixAnalyticsException {
            if (mName == null || mTimestamp == null) {
                throw new LanrenixAnalyticsException("Screen not complete");
            }

            return new Screen(mName, mTimestamp);
        }
    }

    private final String mName;
    private final Date mTimestamp;

    /**
     * The timestamp is given in epoch milliseconds.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jScreen = new JSONObject();
        jScreen.put("name", mName);
        // Date.getTime gives a long, e.g. a Date 2000 ms after the epoch is written as 2000.
        jScreen.put("timestamp", mTimestamp.getTime());
        return jScreen;
    }

    private Screen(String name, Date timestamp) {
        mName = name;
        mTimestamp = timestamp;
    }
}
