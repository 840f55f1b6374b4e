package com.brarozo.main;

public final class R {
    public static final class attr {
        public static final int metaButtonBarButtonStyle = 0x7f010001;
        public static final int metaButtonBarStyle = 0x7f010000;
    }
    public static final class color {
        public static final int black_overlay = 0x7f040001;
        public static final int splash_logo_bg = 0x7f040000;
    }
    public static final class dimen {
        public static final int margin_large = 0x7f050005;
        public static final int margin_normal = 0x7f050004;
        public static final int margin_small = 0x7f050003;
        public static final int padding_large = 0x7f050001;
        public static final int padding_normal = 0x7f050000;
        public static final int padding_xlarge = 0x7f050002;
    }
    public static final class drawable {
        public static final int bg_gradient = 0x7f020000;
        public static final int ic_launcher = 0x7f020001;
        public static final int logo = 0x7f020002;
        public static final int mask = 0x7f020003;
        public static final int splash_bg = 0x7f020004;
    }
    public static final class id {
        public static final int btn_retry = 0x7f080004;
        public static final int imageView1 = 0x7f080006;
        public static final int imgLogo = 0x7f080005;
        public static final int img_app_name = 0x7f080007;
        public static final int ll_net_error = 0x7f080001;
        public static final int main_webview = 0x7f080000;
        public static final int txt_error_msg = 0x7f080003;
        public static final int txt_error_title = 0x7f080002;
    }
    public static final class layout {
        public static final int activity_main = 0x7f030000;
        public static final int activity_splash = 0x7f030001;
    }
    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int error_no_net_connect_msg = 0x7f060002;
        public static final int error_no_net_connect_title = 0x7f060001;
        public static final int error_wifi_disabled = 0x7f060003;
        public static final int error_wifi_disabled_msg = 0x7f060004;
        public static final int retry = 0x7f060005;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f070000;
        public static final int AppTheme = 0x7f070001;
        public static final int ButtonBar = 0x7f070003;
        public static final int ButtonBarButton = 0x7f070004;
        public static final int FullscreenActionBarStyle = 0x7f070005;
        public static final int FullscreenTheme = 0x7f070002;
    }
    public static final class styleable {
        public static final int[] ButtonBarContainerTheme = { 0x7f010000, 0x7f010001 };
        public static final int ButtonBarContainerTheme_metaButtonBarButtonStyle = 1;
        public static final int ButtonBarContainerTheme_metaButtonBarStyle = 0;
    }
}
