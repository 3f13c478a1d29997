package com.belbeza.notifications;

public final class R {
    public static final class attr {
        public static final int buttonSize = 2130772207;

        public static final int circleCrop = 2130772177;

        public static final int colorScheme = 2130772208;

        public static final int font = 2130772170;

        public static final int fontProviderAuthority = 2130772163;

        public static final int fontProviderCerts = 2130772166;

        public static final int fontProviderFetchStrategy = 2130772167;

        public static final int fontProviderFetchTimeout = 2130772168;

        public static final int fontProviderPackage = 2130772164;

        public static final int fontProviderQuery = 2130772165;

        public static final int fontStyle = 2130772169;

        public static final int fontWeight = 2130772171;

        public static final int imageAspectRatio = 2130772176;

        public static final int imageAspectRatioAdjust = 2130772175;

        public static final int scopeUris = 2130772209;

    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131361792;

    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131427443;

        public static final int common_google_signin_btn_text_dark_default = 2131427329;

        public static final int common_google_signin_btn_text_dark_disabled = 2131427330;

        public static final int common_google_signin_btn_text_dark_focused = 2131427331;

        public static final int common_google_signin_btn_text_dark_pressed = 2131427332;

        public static final int common_google_signin_btn_text_light = 2131427444;

        public static final int common_google_signin_btn_text_light_default = 2131427333;

        public static final int common_google_signin_btn_text_light_disabled = 2131427334;

        public static final int common_google_signin_btn_text_light_focused = 2131427335;

        public static final int common_google_signin_btn_text_light_pressed = 2131427336;

        public static final int common_google_signin_btn_tint = 2131427445;

        public static final int notification_action_color_filter = 2131427328;

        public static final int notification_icon_bg_color = 2131427399;

        public static final int notification_material_background_media_default_color = 2131427400;

        public static final int primary_text_default_material_dark = 2131427405;

        public static final int ripple_material_light = 2131427410;

        public static final int secondary_text_default_material_dark = 2131427411;

        public static final int secondary_text_default_material_light = 2131427412;

    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131230817;

        public static final int compat_button_inset_vertical_material = 2131230818;

        public static final int compat_button_padding_horizontal_material = 2131230819;

        public static final int compat_button_padding_vertical_material = 2131230820;

        public static final int compat_control_corner_material = 2131230821;

        public static final int notification_action_icon_size = 2131230831;

        public static final int notification_action_text_size = 2131230832;

        public static final int notification_big_circle_margin = 2131230833;

        public static final int notification_content_margin_start = 2131230738;

        public static final int notification_large_icon_height = 2131230834;

        public static final int notification_large_icon_width = 2131230835;

        public static final int notification_main_column_padding_top = 2131230739;

        public static final int notification_media_narrow_margin = 2131230740;

        public static final int notification_right_icon_size = 2131230836;

        public static final int notification_right_side_padding_top = 2131230736;

        public static final int notification_small_icon_background_padding = 2131230837;

        public static final int notification_small_icon_size_as_large = 2131230838;

        public static final int notification_subtext_size = 2131230839;

        public static final int notification_top_pad = 2131230840;

        public static final int notification_top_pad_large_text = 2131230841;

    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837616;

        public static final int common_google_signin_btn_icon_dark = 2130837617;

        public static final int common_google_signin_btn_icon_dark_focused = 2130837618;

        public static final int common_google_signin_btn_icon_dark_normal = 2130837619;

        public static final int common_google_signin_btn_icon_dark_normal_background = 2130837620;

        public static final int common_google_signin_btn_icon_disabled = 2130837621;

        public static final int common_google_signin_btn_icon_light = 2130837622;

        public static final int common_google_signin_btn_icon_light_focused = 2130837623;

        public static final int common_google_signin_btn_icon_light_normal = 2130837624;

        public static final int common_google_signin_btn_icon_light_normal_background = 2130837625;

        public static final int common_google_signin_btn_text_dark = 2130837626;

        public static final int common_google_signin_btn_text_dark_focused = 2130837627;

        public static final int common_google_signin_btn_text_dark_normal = 2130837628;

        public static final int common_google_signin_btn_text_dark_normal_background = 2130837629;

        public static final int common_google_signin_btn_text_disabled = 2130837630;

        public static final int common_google_signin_btn_text_light = 2130837631;

        public static final int common_google_signin_btn_text_light_focused = 2130837632;

        public static final int common_google_signin_btn_text_light_normal = 2130837633;

        public static final int common_google_signin_btn_text_light_normal_background = 2130837634;

        public static final int googleg_disabled_color_18 = 2130837635;

        public static final int googleg_standard_color_18 = 2130837636;

        public static final int notification_action_background = 2130837661;

        public static final int notification_bg = 2130837662;

        public static final int notification_bg_low = 2130837663;

        public static final int notification_bg_low_normal = 2130837664;

        public static final int notification_bg_low_pressed = 2130837665;

        public static final int notification_bg_normal = 2130837666;

        public static final int notification_bg_normal_pressed = 2130837667;

        public static final int notification_icon_background = 2130837668;

        public static final int notification_template_icon_bg = 2130837674;

        public static final int notification_template_icon_low_bg = 2130837675;

        public static final int notification_tile_bg = 2130837669;

        public static final int notify_panel_notification_icon_bg = 2130837670;

    }

    public static final class id {
        public static final int action0 = 2131493011;

        public static final int action_container = 2131493008;

        public static final int action_divider = 2131493015;

        public static final int action_image = 2131493009;

        public static final int action_text = 2131493010;

        public static final int actions = 2131493023;

        public static final int adjust_height = 2131492903;

        public static final int adjust_width = 2131492904;

        public static final int async = 2131492896;

        public static final int auto = 2131492919;

        public static final int blocking = 2131492897;

        public static final int cancel_action = 2131493012;

        public static final int chronometer = 2131493020;

        public static final int dark = 2131492920;

        public static final int end_padder = 2131493026;

        public static final int forever = 2131492898;

        public static final int icon = 2131492946;

        public static final int icon_group = 2131493024;

        public static final int icon_only = 2131492916;

        public static final int info = 2131493021;

        public static final int italic = 2131492899;

        public static final int light = 2131492921;

        public static final int line1 = 2131492869;

        public static final int line3 = 2131492870;

        public static final int media_actions = 2131493014;

        public static final int none = 2131492883;

        public static final int normal = 2131492879;

        public static final int notification_background = 2131493022;

        public static final int notification_main_column = 2131493017;

        public static final int notification_main_column_container = 2131493016;

        public static final int right_icon = 2131493025;

        public static final int right_side = 2131493018;

        public static final int standard = 2131492917;

        public static final int status_bar_latest_event_content = 2131493013;

        public static final int text = 2131492874;

        public static final int text2 = 2131492875;

        public static final int time = 2131493019;

        public static final int title = 2131492876;

        public static final int wide = 2131492918;

    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131558402;

        public static final int google_play_services_version = 2131558404;

        public static final int status_bar_notification_info_maxnum = 2131558405;

    }

    public static final class layout {
        public static final int notification_action = 2130968616;

        public static final int notification_action_tombstone = 2130968617;

        public static final int notification_media_action = 2130968618;

        public static final int notification_media_cancel_action = 2130968619;

        public static final int notification_template_big_media = 2130968620;

        public static final int notification_template_big_media_custom = 2130968621;

        public static final int notification_template_big_media_narrow = 2130968622;

        public static final int notification_template_big_media_narrow_custom = 2130968623;

        public static final int notification_template_custom_big = 2130968624;

        public static final int notification_template_icon_group = 2130968625;

        public static final int notification_template_lines_media = 2130968626;

        public static final int notification_template_media = 2130968627;

        public static final int notification_template_media_custom = 2130968628;

        public static final int notification_template_part_chronometer = 2130968629;

        public static final int notification_template_part_time = 2130968630;

    }

    public static final class string {
        public static final int common_google_play_services_enable_button = 2131165226;

        public static final int common_google_play_services_enable_text = 2131165227;

        public static final int common_google_play_services_enable_title = 2131165228;

        public static final int common_google_play_services_install_button = 2131165229;

        public static final int common_google_play_services_install_text = 2131165230;

        public static final int common_google_play_services_install_title = 2131165231;

        public static final int common_google_play_services_notification_channel_name = 2131165232;

        public static final int common_google_play_services_notification_ticker = 2131165233;

        public static final int common_google_play_services_unknown_issue = 2131165234;

        public static final int common_google_play_services_unsupported_text = 2131165235;

        public static final int common_google_play_services_update_button = 2131165236;

        public static final int common_google_play_services_update_text = 2131165237;

        public static final int common_google_play_services_update_title = 2131165238;

        public static final int common_google_play_services_updating_text = 2131165239;

        public static final int common_google_play_services_wear_update_text = 2131165240;

        public static final int common_open_on_phone = 2131165241;

        public static final int common_signin_button_text = 2131165242;

        public static final int common_signin_button_text_long = 2131165243;

        public static final int fcm_fallback_notification_channel_label = 2131165244;

        public static final int status_bar_notification_info_overflow = 2131165246;

    }

    public static final class styleable {
        public static final int[] FontFamily = {2130772163, 2130772164, 2130772165, 2130772166, 2130772167, 2130772168};

        public static final int FontFamilyFont_font = 1;

        public static final int FontFamilyFont_fontStyle = 0;

        public static final int FontFamilyFont_fontWeight = 2;

        public static final int FontFamily_fontProviderAuthority = 0;

        public static final int FontFamily_fontProviderCerts = 3;

        public static final int FontFamily_fontProviderFetchStrategy = 4;

        public static final int FontFamily_fontProviderFetchTimeout = 5;

        public static final int FontFamily_fontProviderPackage = 1;

        public static final int FontFamily_fontProviderQuery = 2;

        public static final int[] FontFamilyFont = {2130772169, 2130772170, 2130772171};

        public static final int[] LoadingImageView = {2130772175, 2130772176, 2130772177};

        public static final int LoadingImageView_circleCrop = 2;

        public static final int LoadingImageView_imageAspectRatio = 1;

        public static final int LoadingImageView_imageAspectRatioAdjust = 0;

        public static final int[] SignInButton = {2130772207, 2130772208, 2130772209};

        public static final int SignInButton_buttonSize = 0;

        public static final int SignInButton_colorScheme = 1;

        public static final int SignInButton_scopeUris = 2;

    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131296399;

        public static final int TextAppearance_Compat_Notification_Info = 2131296400;

        public static final int TextAppearance_Compat_Notification_Info_Media = 2131296401;

        public static final int TextAppearance_Compat_Notification_Line2 = 2131296544;

        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131296545;

        public static final int TextAppearance_Compat_Notification_Media = 2131296402;

        public static final int TextAppearance_Compat_Notification_Time = 2131296403;

        public static final int TextAppearance_Compat_Notification_Time_Media = 2131296404;

        public static final int TextAppearance_Compat_Notification_Title = 2131296405;

        public static final int TextAppearance_Compat_Notification_Title_Media = 2131296406;

        public static final int Widget_Compat_NotificationActionContainer = 2131296407;

        public static final int Widget_Compat_NotificationActionText = 2131296408;

    }
}
