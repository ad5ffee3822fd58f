package com.lanrenix.agitiveanalytics;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int ripple_material_light = 2130968589;
        public static final int secondary_text_default_material_light = 2130968590;
    }

    public static final class dimen {
        private dimen() {}

        public static final int notification_large_icon_height = 2131034124;
        public static final int notification_large_icon_width = 2131034125;
        public static final int notification_subtext_size = 2131034132;

    }

    public static final class drawable {
        private drawable() {}

        public static final int notification_template_icon_bg = 2131099681;

    }

    public static final class id {
        private id() {}

        public static final int action_divider = 2131165221;
        public static final int chronometer = 2131165239;
        public static final int end = 2131165250;
        public static final int icon = 2131165264;
        public static final int info = 2131165268;
        public static final int line1 = 2131165272;
        public static final int line3 = 2131165273;
        public static final int none = 2131165275;
        public static final int normal = 2131165276;
        public static final int text = 2131165301;
        public static final int text2 = 2131165302;
        public static final int time = 2131165305;
        public static final int title = 2131165306;

    }

    public static final class integer {
        private integer() {}

        public static final int status_bar_notification_info_maxnum = 2131230721;

    }

    public static final class layout {
        private layout() {}

        public static final int notification_template_part_chronometer = 2131296266;
        public static final int notification_template_part_time = 2131296267;

    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131492869;
        public static final int status_bar_notification_info_overflow = 2131492905;
    }
}
