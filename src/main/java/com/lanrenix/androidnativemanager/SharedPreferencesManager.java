/*
 * Keeps string values in one private SharedPreferences file, reached through a single instance
 * that is created on first use and reused for the rest of the process.
 */
package com.lanrenix.androidnativemanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanrenix.androidnativemanager.exceptions.AndroidNativeManagerException;

public class SharedPreferencesManager {
    public static final String KEY_JWT_TOKEN = "JWTToken";

    private static SharedPreferencesManager ourInstance;
    private static final String SHARED_PREFERENCES_NAME = "AndroidNativeManager";

    private SharedPreferences mSharedPreferences;

    /**
     * Only the first call's context is used to build the instance; later calls ignore the argument
     * and return the stored one.
     */
    public static SharedPreferencesManager getInstance(Context context)
    {
        if (ourInstance == null) {
            ourInstance = new SharedPreferencesManager(context);
        }

        return ourInstance;
    }

    private SharedPreferencesManager(Context context) {
        mSharedPreferences = null;
        // Taking the application context means the stored instance does not keep the passed
        // Activity alive.
        mSharedPreferences = context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void setString(String stringKey, String stringValue){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(stringKey, stringValue);
        // apply() updates memory at once and writes to disk in the background, so this returns
        // before the write finishes.
        editor.apply();
    }

    /**
     * An absent key throws instead of returning null, so callers should check hasKey first when
     * absence is expected.
     */
    public String getStringValue(String stringKey) throws AndroidNativeManagerException {
        if(hasKey(stringKey))
            return  mSharedPreferences.getString(stringKey, null);

        throw new AndroidNativeManagerException("No value for key: " + stringKey);
    }

    public boolean hasKey(String stringKey){
        return mSharedPreferences.contains(stringKey);
    }
}
