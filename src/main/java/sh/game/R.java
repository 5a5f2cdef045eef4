package sh.game;

public final class R {
    public static final class color {
        public static final int colorAccent = 0x7f010000;
        public static final int colorPrimary = 0x7f010001;
        public static final int colorPrimaryDark = 0x7f010002;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f020000;
        public static final int activity_vertical_margin = 0x7f020001;
    }
    public static final class drawable {
        public static final int bg_load_1 = 0x7f030000;
        public static final int bg_loading_01 = 0x7f030001;
        public static final int dialog_20corner_bluebg = 0x7f030002;
        public static final int dialog_4corner_bg = 0x7f030003;
        public static final int shape_box_gray_3corner = 0x7f030004;
    }
    public static final class id {
        public static final int btn_login = 0x7f040000;
        public static final int et_user_name = 0x7f040001;
        public static final int et_user_pass = 0x7f040002;
        public static final int iv_bar = 0x7f040003;
        public static final int linearName = 0x7f040004;
        public static final int txt_tip = 0x7f040005;
        public static final int txt_version = 0x7f040006;
    }
    public static final class layout {
        public static final int activity_main = 0x7f050000;
        public static final int base_sdk_login = 0x7f050001;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f060000;
    }
    public static final class string {
        public static final int app_name = 0x7f070000;
        public static final int update_url = 0x7f070001;
    }
    public static final class style {
        public static final int ZYDialogTheme = 0x7f080000;
        public static final int login_editText_style = 0x7f080001;
    }

    public static final class xml {
        public static final int network_security_config = 0x7f090000;
    }
}
