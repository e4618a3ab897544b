package com.renvavan.ripplebutton;

public final class R {
    public static final class attr {
        public static final int buttonColor = 2130772057;
        public static final int rippleColor = 2130772056;
    }
    public static final class drawable {
        public static final int btn_default_disabled_focused_ripple = 2130837558;
        public static final int btn_default_disabled_ripple = 2130837559;
        public static final int btn_default_focused_ripple = 2130837560;
        public static final int btn_default_normal_ripple = 2130837561;
        public static final int btn_default_pressed_ripple = 2130837562;
        public static final int btn_default_ripple = 2130837563;
    }
    public static final class string {
        public static final int app_name = 2131492886;
    }
    public static final class styleable {
        public static final int[] RippleButton = {
                2130772056, 2130772057
        };
        public static final int RippleButton_buttonColor = 1;
        public static final int RippleButton_rippleColor = 0;
    }
}
