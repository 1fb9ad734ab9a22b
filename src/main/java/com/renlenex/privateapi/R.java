package com.renlenex.privateapi;

public final class R {

    public static final class attr {
        public static final int buttonSize = 2130772312;
        public static final int circleCrop = 2130772256;
        public static final int colorScheme = 2130772313;
        public static final int imageAspectRatio = 2130772255;
        public static final int imageAspectRatioAdjust = 2130772254;
        public static final int scopeUris = 2130772314;
        public static final int tooltipArrowDrawable = 2130772414;
        public static final int tooltipArrowHeight = 2130772407;
        public static final int tooltipArrowPositionFromCenter = 2130772413;
        public static final int tooltipArrowWidth = 2130772408;
        public static final int tooltipBackgroundColor = 2130772404;
        public static final int tooltipBorderColor = 2130772405;
        public static final int tooltipBorderWidth = 2130772409;
        public static final int tooltipCancelable = 2130772401;
        public static final int tooltipCornerRadius = 2130772406;
        public static final int tooltipCustomPosition = 2130772402;
        public static final int tooltipDismissOnClick = 2130772403;
        public static final int tooltipMargin = 2130772415;
        public static final int tooltipMinWidth = 2130772410;
        public static final int tooltipPositionX = 2130772411;
        public static final int tooltipPositionY = 2130772412;
        public static final int tooltipTextAppearance = 2130772416;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131558774;
        public static final int common_google_signin_btn_text_dark_default = 2131558502;
        public static final int common_google_signin_btn_text_dark_disabled = 2131558503;
        public static final int common_google_signin_btn_text_dark_focused = 2131558504;
        public static final int common_google_signin_btn_text_dark_pressed = 2131558505;
        public static final int common_google_signin_btn_text_light = 2131558775;
        public static final int common_google_signin_btn_text_light_default = 2131558506;
        public static final int common_google_signin_btn_text_light_disabled = 2131558507;
        public static final int common_google_signin_btn_text_light_focused = 2131558508;
        public static final int common_google_signin_btn_text_light_pressed = 2131558509;
        public static final int common_google_signin_btn_tint = 2131558776;
    }

    public static final class dimen {
        public static final int tooltip_default_action_button_padding = 2131296545;
        public static final int tooltip_default_action_button_width = 2131296546;
        public static final int tooltip_default_arrow_height = 2131296547;
        public static final int tooltip_default_arrow_width = 2131296548;
        public static final int tooltip_default_border_width = 2131296549;
        public static final int tooltip_default_margin = 2131296550;
        public static final int tooltip_default_min_width = 2131296551;
        public static final int tooltip_default_padding = 2131296552;
        public static final int tooltip_default_text_size = 2131296553;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837668;
        public static final int common_google_signin_btn_icon_dark = 2130837669;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837670;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837671;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2130837672;
        public static final int common_google_signin_btn_icon_disabled = 2130837673;
        public static final int common_google_signin_btn_icon_light = 2130837674;
        public static final int common_google_signin_btn_icon_light_focused = 2130837675;
        public static final int common_google_signin_btn_icon_light_normal = 2130837676;
        public static final int common_google_signin_btn_icon_light_normal_background = 2130837677;
        public static final int common_google_signin_btn_text_dark = 2130837678;
        public static final int common_google_signin_btn_text_dark_focused = 2130837679;
        public static final int common_google_signin_btn_text_dark_normal = 2130837680;
        public static final int common_google_signin_btn_text_dark_normal_background = 2130837681;
        public static final int common_google_signin_btn_text_disabled = 2130837682;
        public static final int common_google_signin_btn_text_light = 2130837683;
        public static final int common_google_signin_btn_text_light_focused = 2130837684;
        public static final int common_google_signin_btn_text_light_normal = 2130837685;
        public static final int common_google_signin_btn_text_light_normal_background = 2130837686;
        public static final int googleg_disabled_color_18 = 2130837711;
        public static final int googleg_standard_color_18 = 2130837712;
    }

    public static final class id {
        public static final int activity_analytics_settings = 2131689715;
        public static final int adjust_height = 2131689631;
        public static final int adjust_width = 2131689632;
        public static final int advertising_id = 2131689728;
        public static final int analytics_enabled_checkbox = 2131689716;
        public static final int auto = 2131689605;
        public static final int bottom = 2131689606;
        public static final int country_code = 2131689726;
        public static final int dark = 2131689644;
        public static final int debug_mode_checkbox = 2131689717;
        public static final int device_id = 2131689727;
        public static final int direct_send_mode_checkbox = 2131689720;
        public static final int events_flush_button = 2131689722;
        public static final int experiment = 2131689955;
        public static final int experiment_id = 2131689957;
        public static final int experiment_name = 2131689956;
        public static final int experiment_variant = 2131689958;
        public static final int experiments_button = 2131689721;
        public static final int experiments_count = 2131689730;
        public static final int experiments_list = 2131689784;
        public static final int icon_only = 2131689641;
        public static final int left = 2131689612;
        public static final int lib_version = 2131689725;
        public static final int light = 2131689645;
        public static final int network_monitoing_flush_button = 2131689723;
        public static final int network_monitoring_enabled_checkbox = 2131689718;
        public static final int none = 2131689588;
        public static final int progressBar = 2131689785;
        public static final int request_debug_mode_checkbox = 2131689719;
        public static final int reset = 2131689724;
        public static final int right = 2131689613;
        public static final int search = 2131689783;
        public static final int segments = 2131689731;
        public static final int standard = 2131689642;
        public static final int text_view_layout = 2131690148;
        public static final int top = 2131689615;
        public static final int user_id = 2131689729;
        public static final int variants_list = 2131689866;
        public static final int wide = 2131689643;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131427339;
    }

    public static final class layout {
        public static final int activity_analytics_settings = 2130968603;
        public static final int activity_experiments = 2130968607;
        public static final int activity_select_variant = 2130968615;
        public static final int experiment_item = 2130968648;
        public static final int tootltip_base_view = 2130968708;
    }

    public static final class string {
        public static final int app_name = 2131230776;
        public static final int common_google_play_services_enable_button = 2131230756;
        public static final int common_google_play_services_enable_text = 2131230757;
        public static final int common_google_play_services_enable_title = 2131230758;
        public static final int common_google_play_services_install_button = 2131230759;
        public static final int common_google_play_services_install_text = 2131230760;
        public static final int common_google_play_services_install_title = 2131230761;
        public static final int common_google_play_services_notification_ticker = 2131230762;
        public static final int common_google_play_services_unknown_issue = 2131230763;
        public static final int common_google_play_services_unsupported_text = 2131230764;
        public static final int common_google_play_services_update_button = 2131230765;
        public static final int common_google_play_services_update_text = 2131230766;
        public static final int common_google_play_services_update_title = 2131230767;
        public static final int common_google_play_services_updating_text = 2131230768;
        public static final int common_google_play_services_wear_update_text = 2131230769;
        public static final int common_open_on_phone = 2131230770;
        public static final int common_signin_button_text = 2131230771;
        public static final int common_signin_button_text_long = 2131230772;
        public static final int msg_downloading = 2131230818;
    }

    public static final class styleable {
        public static final int[] LoadingImageView = {2130772254, 2130772255, 2130772256};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = {2130772312, 2130772313, 2130772314};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int[] Tooltip = {16842901, 16842902, 16842903, 16842904, 16842927, 16842965, 16843087, 16843287, 16843288, 16843692, 2130772401, 2130772402, 2130772403, 2130772404, 2130772405, 2130772406, 2130772407, 2130772408, 2130772409, 2130772410, 2130772411, 2130772412, 2130772413, 2130772414, 2130772415, 2130772416};
        public static final int Tooltip_android_fontFamily = 9;
        public static final int Tooltip_android_gravity = 4;
        public static final int Tooltip_android_lineSpacingExtra = 7;
        public static final int Tooltip_android_lineSpacingMultiplier = 8;
        public static final int Tooltip_android_padding = 5;
        public static final int Tooltip_android_text = 6;
        public static final int Tooltip_android_textColor = 3;
        public static final int Tooltip_android_textSize = 0;
        public static final int Tooltip_android_textStyle = 2;
        public static final int Tooltip_android_typeface = 1;
        public static final int Tooltip_tooltipArrowDrawable = 23;
        public static final int Tooltip_tooltipArrowHeight = 16;
        public static final int Tooltip_tooltipArrowPositionFromCenter = 22;
        public static final int Tooltip_tooltipArrowWidth = 17;
        public static final int Tooltip_tooltipBackgroundColor = 13;
        public static final int Tooltip_tooltipBorderColor = 14;
        public static final int Tooltip_tooltipBorderWidth = 18;
        public static final int Tooltip_tooltipCancelable = 10;
        public static final int Tooltip_tooltipCornerRadius = 15;
        public static final int Tooltip_tooltipCustomPosition = 11;
        public static final int Tooltip_tooltipDismissOnClick = 12;
        public static final int Tooltip_tooltipMargin = 24;
        public static final int Tooltip_tooltipMinWidth = 19;
        public static final int Tooltip_tooltipPositionX = 20;
        public static final int Tooltip_tooltipPositionY = 21;
        public static final int Tooltip_tooltipTextAppearance = 25;
    }
}
