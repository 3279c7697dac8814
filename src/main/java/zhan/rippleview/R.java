package zhan.rippleview;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int duration = 0x7f0200b1;
        public static final int max_more_radius_times = 0x7f020131;
        public static final int radius = 0x7f02015f;
        public static final int repeat_count = 0x7f020164;
        public static final int stroke_width = 0x7f020185;
        public static final int three_ripple_times = 0x7f0201a1;
        public static final int two_ripple_times = 0x7f0201c2;
    }

    public static final class color {
        private color() {}

        public static final int white10 = 0x7f04007f;
        public static final int white50 = 0x7f040080;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f0c0029;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] RippleView = { 0x7f0200b1, 0x7f020131, 0x7f02015f, 0x7f020164, 0x7f020185, 0x7f0201a1, 0x7f0201c2 };

        public static final int RippleView_duration = 0;
        public static final int RippleView_max_more_radius_times = 1;
        public static final int RippleView_radius = 2;
        public static final int RippleView_repeat_count = 3;
        public static final int RippleView_stroke_width = 4;
        public static final int RippleView_three_ripple_times = 5;
        public static final int RippleView_two_ripple_times = 6;
    }
}
