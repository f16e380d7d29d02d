package net.londatiga.android.twitter;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f0200d8;
        public static final int twitter_icon=0x7f020133;
    }
    public static final class id {
        public static final int action_settings=0x7f06010e;
    }
    public static final class layout {
        public static final int activity_main=0x7f030018;
    }
    public static final class menu {
        public static final int main=0x7f0d0000;
    }
    public static final class string {
        public static final int action_settings=0x7f0b000e;
        public static final int app_name=0x7f0b0015;
        public static final int hello_world=0x7f0b006b;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0c0001;
        public static final int AppTheme=0x7f0c0002;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f090011;
        public static final int activity_vertical_margin=0x7f090012;
    }
}
