package com.welrevan.Unity.ResLib;

/**
 * Wrapper for application resources
 * 
 */
public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 0x7f0c0005;

        // Preference strings
        public static final int menuItem_settings = 0x7f0c0023;
        public static final int prefCategory_title_camera = 0x7f0c0024;
        public static final int pref_defaultValue_cameraResolution = 0x7f0c0025;
        public static final int pref_title_cameraIndex = 0x7f0c0026;
        public static final int pref_title_cameraResolution = 0x7f0c0027;

        private string() {
        }
    }

    public static final class array {
        // Preference strings
        public static final int pref_entries_cameraIndex = 0x7f020000;
        public static final int pref_entries_cameraResolution = 0x7f020001;
        public static final int pref_entryValues_cameraIndex = 0x7f020002;
        public static final int pref_entryValues_cameraResolution = 0x7f020003;

        private array() {
        }
    }

    public static final class xml {
        public static final int preferences = 0x7f0f0001;

        private xml() {
        }
    }

}
