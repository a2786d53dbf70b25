package dev.exact.canvas;

public final class R {

    private R() {
    }

    public static final class anim {

        public static int exact_alert_in = 2130771992;

        public static int exact_alert_out = 2130771993;

        public static int exact_menu_in_bottom_end = 2130771994;

        public static int exact_menu_in_bottom_start = 2130771995;

        public static int exact_menu_in_top_end = 2130771996;

        public static int exact_menu_in_top_start = 2130771997;

        public static int exact_menu_out = 2130771998;

        private anim() {
        }
    }

    public static final class string {

        public static int exact_clear = 2131624003;

        public static int exact_default_channel = 2131624004;

        public static int exact_share = 2131624005;

        private string() {
        }
    }

    public static final class style {

        public static int ExactAlert = 2131689636;

        public static int ExactAlertDialog = 2131689637;

        public static int ExactLaunch = 2131689638;

        public static int ExactMenu = 2131689639;

        public static int ExactMenu_BottomEnd = 2131689640;

        public static int ExactMenu_BottomStart = 2131689641;

        public static int ExactMenu_TopEnd = 2131689642;

        public static int ExactMenu_TopStart = 2131689643;

        public static int ExactScrollbars = 2131689644;

        public static int ExactTranslucent = 2131689645;

        private style() {
        }
    }

    public static final class xml {

        public static int exact_backup = 2131820544;

        public static int exact_data_extraction = 2131820546;

        private xml() {
        }
    }
}
