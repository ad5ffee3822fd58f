/*
 * Collects Screen objects in insertion order and turns them into the JSON array that
 * AnalyticsScreensRequest posts as its screens field.
 */
package com.lanrenix.agitiveanalytics.objects;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Screens in the order they were added.
 */
public class Screens {

    public static class Builder {
        public Screens build() {
            return new Screens();
        }
    }

    /**
     * Starts empty; Builder.build is the only way to get one, and addScreen fills it.
     */
    private final ArrayList<Screen> mScreens = new ArrayList<>();

    public void addScreen(Screen screen) {
        mScreens.add(screen);
    }

    public JSONArray toJSON() throws JSONException {
        JSONArray jScreens = new JSONArray();
        for (Screen screen : mScreens) {
            jScreens.put(screen.toJSON());
        }
        return jScreens;
    }

    private Screens() {}
}
