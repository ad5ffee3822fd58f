/*
 * Builds the POST fields for a registration: getData takes the base map and appends the three
 * values read from the Register's getters, so the listener sees four fields.
 */
package com.lanrenix.agitiveanalytics.objects.requests;

import com.lanrenix.agitiveanalytics.objects.Register;

import java.util.Map;

import org.json.JSONException;

/**
 * Adds application_id, application_version and application_language to the session_id.
 */
public class AnalyticsRegisterRequest extends AnalyticsRequest {

    public static class Builder {
        private String mSessionID;
        private Register mRegister;

        public Builder setSessionID(String sessionID) {
            mSessionID = sessionID;
            return this;
        }

        public Builder setRegister(Register register) {
            mRegister = register;
            return this;
        }

        /**
         * Nothing is checked here; getData reads the Register, so setRegister must come before the
         * request is used.
         */
        public AnalyticsRegisterRequest build() {
            return new AnalyticsRegisterRequest(mSessionID, mRegister);
        }
    }

    private final Register mRegister;

    @Override
    public Map<String, String> getData() throws JSONException {
        Map<String, String> data = super.getData();
        // Register.Builder refuses null values, so a built Register puts three non-null strings
        // here.
        data.put("application_id", mRegister.getApplicationID());
        data.put("application_version", mRegister.getApplicationVersion());
        data.put("application_language", mRegister.getApplicationLanguage());
        return data;
    }

    private AnalyticsRegisterRequest(String sessionID, Register register) {
        super(sessionID);
        mRegister = register;
    }
}
