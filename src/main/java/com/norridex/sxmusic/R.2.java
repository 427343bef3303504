package com.norridex.sxmusic;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 2131034161;

    public static int iconBackground = 2131034221;

    public static int iconBackgroundNew = 2131034222;

    public static int splashscreen_background = 2131034894;

    public static int sx_bg = 2131034901;

    public static int sx_brand = 2131034902;

    public static int sx_sub = 2131034903;

    public static int sx_surface = 2131034904;

    public static int sx_text = 2131034905;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_images_ads = 2131165303;

    public static int assets_images_icon = 2131165304;

    public static int assets_images_smilx = 2131165305;

    public static int assets_themes_celestialride = 2131165306;

    public static int assets_themes_crimsonpulse = 2131165307;

    public static int assets_themes_neonrain = 2131165308;

    public static int assets_themes_obsidiancat = 2131165309;

    public static int assets_themes_pearlwave = 2131165310;

    public static int ic_launcher_background = 2131165360;

    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131165507;

    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131165508;

    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131165509;

    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131165510;

    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131165511;

    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131165512;

    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131165513;

    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131165514;

    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131165515;

    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131165516;

    public static int rn_edit_text_material = 2131165534;

    public static int splashscreen_logo = 2131165536;

    public static int sx_widget_bg = 2131165537;

    public static int sx_widget_btn = 2131165538;

    public static int tv_banner = 2131165542;
  }

  public static final class font {
    private font() {}

    public static int sx_archivo = 2131230720;

    public static int sx_archivo_display = 2131230721;

    public static int sx_archivo_extrabold = 2131230722;

    public static int sx_archivo_label = 2131230723;

    public static int sx_archivo_label_bold = 2131230724;

    public static int sx_archivo_regular = 2131230725;

    public static int sx_archivo_semibold = 2131230726;

    public static int sx_archivo_wide = 2131230727;

    public static int sx_grotesk = 2131230728;

    public static int sx_grotesk_bold = 2131230729;

    public static int sx_grotesk_medium = 2131230730;

    public static int sx_grotesk_regular = 2131230731;

    public static int sx_inter = 2131230732;

    public static int sx_inter_display = 2131230733;

    public static int sx_inter_regular = 2131230734;

    public static int sx_inter_semibold = 2131230735;

    public static int sx_jakarta = 2131230736;

    public static int sx_jakarta_bold = 2131230737;

    public static int sx_jakarta_extrabold = 2131230738;

    public static int sx_jakarta_regular = 2131230739;

    public static int sx_outfit = 2131230740;

    public static int sx_outfit_bold = 2131230741;

    public static int sx_outfit_regular = 2131230742;

    public static int sx_outfit_semibold = 2131230743;

    public static int sx_vt323 = 2131230744;
  }

  public static final class id {
    private id() {}

    public static int sx_widget_artist = 2131296697;

    public static int sx_widget_info = 2131296698;

    public static int sx_widget_next = 2131296699;

    public static int sx_widget_prev = 2131296700;

    public static int sx_widget_title = 2131296701;

    public static int sx_widget_toggle = 2131296702;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131361860;
  }

  public static final class layout {
    private layout() {}

    public static int sx_widget = 2131492997;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_foreground = 2131623937;

    public static int ic_launcher_new = 2131623938;

    public static int ic_launcher_new_foreground = 2131623939;

    public static int ic_launcher_new_round = 2131623940;

    public static int ic_launcher_round = 2131623941;
  }

  public static final class raw {
    private raw() {}

    public static int assets_audio_ads_en_en1 = 2131755008;

    public static int assets_audio_ads_en_en2 = 2131755009;

    public static int assets_audio_ads_en_en3 = 2131755010;

    public static int assets_audio_ads_en_en4 = 2131755011;

    public static int assets_audio_ads_en_en5 = 2131755012;

    public static int assets_audio_ads_tr_tr1 = 2131755013;

    public static int assets_audio_ads_tr_tr2 = 2131755014;

    public static int assets_audio_ads_tr_tr3 = 2131755015;

    public static int assets_audio_ads_tr_tr4 = 2131755016;

    public static int assets_audio_ads_tr_tr5 = 2131755017;

    public static int keep = 2131755018;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131820574;

    public static int expo_splash_screen_resize_mode = 2131820672;

    public static int expo_splash_screen_status_bar_translucent = 2131820673;

    public static int expo_system_ui_user_interface_style = 2131820674;

    public static int playback_notification_channel = 2131820799;

    public static int react_native_dev_server_ip = 2131820802;

    public static int sx_widget_desc = 2131820821;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131886093;

    public static int Theme_App_SplashScreen = 2131886626;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 2132017152;

    public static int sx_widget_info = 2132017156;
  }
}
