/*
 * Holds one analytics event and turns it into the JSON object that Events puts into a request's
 * events array. Builder collects category, action, label, arguments and timestamp in any order.
 * build refuses to make an Event while any of them is null, so toJSON can read every field without
 * a null check.
 */
package com.lanrenix.agitiveanalytics.objects;

import com.lanrenix.agitiveanalytics.exceptions.LanrenixAnalyticsException;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One logged event; built only with every field set.
 */
public class Event {

    /**
     * Setters return the builder so calls chain, and a later call overwrites an earlier one;
     * nothing is checked until build.
     */
    public static class Builder {
        private String mCategory;
        private String mAction;
        private String mLabel;
        private JSONObject mArguments;
        private Date mTimestamp;

        public Builder setCategory(String category) {
            mCategory = category;
            return this;
        }

        public Builder setAction(String action) {
            mAction = action;
            return this;
        }

        public Builder setLabel(String label) {
            mLabel = label;
            return this;
        }

        public Builder setArguments(JSONObject arguments) {
            mArguments = arguments;
            return this;
        }

        public Builder setTimestamp(Date timestamp) {
            mTimestamp = timestamp;
            return this;
        }

        public Event build() throws LanrenixAnalyticsException {
            // One missing field is enough: setting four of the five still throws, with the same
            // message whichever one is missing.
            if (mCategory == null || mAction == null || mLabel == null || mArguments == null || mTimestamp == null) {
                throw new LanrenixAnalyticsException("Event not complete");
            }

            return new Event(mCategory, mAction, mLabel, mArguments, mTimestamp);
        }
    }

    private final String mCategory;
    private final String mAction;
    private final String mLabel;
    /**
     * The builder's JSONObject is kept as given, not copied, so changes made to it after build
     * show up in later toJSON output.
     */
    private final JSONObject mArguments;
    private final Date mTimestamp;

    /**
     * The timestamp is given in epoch milliseconds.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jEvent = new JSONObject();
        jEvent.put("category", mCategory);
        jEvent.put("action", mAction);
        jEvent.put("label", mLabel);
        jEvent.put("arguments", mArguments);
        // Date.getTime gives a long, e.g. a Date 1500 ms after the epoch is written as
        // "timestamp":1500.
        jEvent.put("timestamp", mTimestamp.getTime());
        return jEvent;
    }

    private Event(String category, String action, String label, JSONObject arguments, Date timestamp) {
        mCategory = category;
        mAction = action;
        mLabel = label;
        mArguments = arguments;
        mTimestamp = timestamp;
    }
}
