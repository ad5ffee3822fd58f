/*
 * Collects Event objects in insertion order and turns them into the JSON array that
 * AnalyticsEventsRequest posts as its events field.
 */
package com.lanrenix.agitiveanalytics.objects;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Events in the order they were added.
 */
public class Events {

    public static class Builder {
        public Events build() {
            return new Events();
        }
    }

    private final ArrayList<Event> mEvents = new ArrayList<>();

    public void addEvent(Event event) {
        mEvents.add(event);
    }

    /**
     * Each event becomes one element, in list order; an empty list gives [].
     */
    public JSONArray toJSON() throws JSONException {
        JSONArray jEvents = new JSONArray();
        for (Event event : mEvents) {
            jEvents.put(event.toJSON());
        }
        return jEvents;
    }

    private Events() {}
}
