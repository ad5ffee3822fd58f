/*
 * Carries the application ID, version and language of one registration to
 * AnalyticsRegisterRequest, which reads them through the three getters into its POST fields.
 * Builder gathers the values, and build refuses while any of them is null, so each getter returns
 * a non-null string.
 */
package com.lanrenix.agitiveanalytics.objects;

import com.lanrenix.agitiveanalytics.exceptions.LanrenixAnalyticsException;

/**
 * The application that registered a requests space; built only with every field set.
 */
public class Register {

    /**
     * Values can be set in any order, and setting one again replaces it; build reads them only
     * once.
     */
    public static class Builder {
        private String mApplicationID;
        private String mApplicationVersion;
        private String mApplicationLanguage;

        public Builder setApplicationID(String applicationID) {
            mApplicationID = applicationID;
            return this;
        }

        public Builder setApplicationVersion(String applicationVersion) {
            mApplicationVersion = applicationVersion;
            return this;
        }

        public Builder setApplicationLanguage(String applicationLanguage) {
            mApplicationLanguage = applicationLanguage;
            return this;
        }

        public Register build() throws LanrenixAnalyticsException {
            // Any one missing value throws, so a Register never exists half-filled.
            if (mApplicationID == null || mApplicationVersion == null || mApplicationLanguage == null) {
                throw new LanrenixAnalyticsException("Register not complete");
            }

            return new Register(mApplicationID, mApplicationVersion, mApplicationLanguage);
        }
    }

    private final String mApplicationID;
    private final String mApplicationVersion;
    private final String mApplicationLanguage;

    public String getApplicationID() {
        return mApplicationID;
    }

    public String getApplicationVersion() {
        return mApplicationVersion;
    }

    public String getApplicationLanguage() {
        return mApplicationLanguage;
    }

    /**
     * Private, so Builder.build is the only way to make one.
     */
    private Register(String applicationID, String applicationVersion, String applicationLanguage) {
        mApplicationID = applicationID;
        mApplicationVersion = applicationVersion;
        mApplicationLanguage = applicationLanguage;
    }
}
