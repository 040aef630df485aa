package com.elraro.autoinstaller;

/**
 * Wrapper class for the resources.
 * Contains sub-classes for different types of resources.
 * Each sub-class contains one or more fields, one for each resource.
 * <p>
 * <strong>IMPORTANT:</strong> DO NOT CHANGE. This code was automatically generated
 * from the resources defined in the current project. Changes will be lost next
 * time aapt is invoked.
 */
public final class R {
    public static final class attr {}
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int update_info_bg=0x7f020001;
        public static final int update_info_bg1=0x7f020002;
        public static final int waiting_bar=0x7f020003;
        public static final int waiting_bg=0x7f020004;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
    }
    public static final class color {
        public static final int lineColor=0x7f040000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int install_error=0x7f060003;
        public static final int install_success=0x7f060002;
        public static final int installing=0x7f060001;
        public static final int open_app_error=0x7f060004;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
        public static final int Theme_CustomDialog=0x7f070002;
    }
    public static final class menu {
        public static final int main=0x7f080000;
    }
}
