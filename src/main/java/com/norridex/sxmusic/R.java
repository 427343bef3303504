package com.norridex.sxmusic;

public final class R {
  private R() {}

  public static final class drawable {
    public static int assets_images_ads = 0x7f070077;
    public static int assets_images_icon = 0x7f070078;
    public static int assets_images_smilx = 0x7f070079;
    public static int assets_themes_celestialride = 0x7f07007a;
    public static int assets_themes_crimsonpulse = 0x7f07007b;
    public static int assets_themes_neonrain = 0x7f07007c;
    public static int assets_themes_obsidiancat = 0x7f07007d;
    public static int assets_themes_pearlwave = 0x7f07007e;
    public static int ic_launcher_background = 0x7f0700b0;
    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f070143;
    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f070144;
    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f070145;
    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f070146;
    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f070147;
    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f070148;
    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f070149;
    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f07014a;
    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f07014b;
    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f07014c;
    public static int rn_edit_text_material = 0x7f07015e;
    public static int splashscreen_logo = 0x7f070160;
    public static int sx_widget_bg = 0x7f070161;
    public static int sx_widget_btn = 0x7f070162;
    public static int tv_banner = 0x7f070166;

    private drawable() {}
  }

  public static final class id {
    public static int sx_widget_artist = 0x7f0901b9;
    public static int sx_widget_info = 0x7f0901ba;
    public static int sx_widget_next = 0x7f0901bb;
    public static int sx_widget_prev = 0x7f0901bc;
    public static int sx_widget_title = 0x7f0901bd;
    public static int sx_widget_toggle = 0x7f0901be;

    private id() {}
  }

  public static final class layout {
    public static int sx_widget = 0x7f0c0085;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_foreground = 0x7f0e0001;
    public static int ic_launcher_new = 0x7f0e0002;
    public static int ic_launcher_new_foreground = 0x7f0e0003;
    public static int ic_launcher_new_round = 0x7f0e0004;
    public static int ic_launcher_round = 0x7f0e0005;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f11001e;
    public static int expo_splash_screen_resize_mode = 0x7f110080;
    public static int expo_splash_screen_status_bar_translucent = 0x7f110081;
    public static int expo_system_ui_user_interface_style = 0x7f110082;
    public static int playback_notification_channel = 0x7f1100ff;
    public static int react_native_dev_server_ip = 0x7f110102;
    public static int sx_widget_desc = 0x7f110115;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f12000d;
    public static int Theme_App_SplashScreen = 0x7f120222;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f140000;
    public static int sx_widget_info = 0x7f140004;

    private xml() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f0a0044;

    private integer() {}
  }

  public static final class color {
    public static int colorPrimary = 0x7f050031;
    public static int iconBackground = 0x7f05006d;
    public static int iconBackgroundNew = 0x7f05006e;
    public static int splashscreen_background = 0x7f05030e;
    public static int sx_bg = 0x7f050315;
    public static int sx_brand = 0x7f050316;
    public static int sx_sub = 0x7f050317;
    public static int sx_surface = 0x7f050318;
    public static int sx_text = 0x7f050319;

    private color() {}
  }

  public static final class font {
    public static int sx_archivo = 0x7f080000;
    public static int sx_archivo_display = 0x7f080001;
    public static int sx_archivo_extrabold = 0x7f080002;
    public static int sx_archivo_label = 0x7f080003;
    public static int sx_archivo_label_bold = 0x7f080004;
    public static int sx_archivo_regular = 0x7f080005;
    public static int sx_archivo_semibold = 0x7f080006;
    public static int sx_archivo_wide = 0x7f080007;
    public static int sx_grotesk = 0x7f080008;
    public static int sx_grotesk_bold = 0x7f080009;
    public static int sx_grotesk_medium = 0x7f08000a;
    public static int sx_grotesk_regular = 0x7f08000b;
    public static int sx_inter = 0x7f08000c;
    public static int sx_inter_display = 0x7f08000d;
    public static int sx_inter_regular = 0x7f08000e;
    public static int sx_inter_semibold = 0x7f08000f;
    public static int sx_jakarta = 0x7f080010;
    public static int sx_jakarta_bold = 0x7f080011;
    public static int sx_jakarta_extrabold = 0x7f080012;
    public static int sx_jakarta_regular = 0x7f080013;
    public static int sx_outfit = 0x7f080014;
    public static int sx_outfit_bold = 0x7f080015;
    public static int sx_outfit_regular = 0x7f080016;
    public static int sx_outfit_semibold = 0x7f080017;
    public static int sx_vt323 = 0x7f080018;

    private font() {}
  }

  public static final class raw {
    public static int assets_audio_ads_en_en1 = 0x7f100000;
    public static int assets_audio_ads_en_en2 = 0x7f100001;
    public static int assets_audio_ads_en_en3 = 0x7f100002;
    public static int assets_audio_ads_en_en4 = 0x7f100003;
    public static int assets_audio_ads_en_en5 = 0x7f100004;
    public static int assets_audio_ads_tr_tr1 = 0x7f100005;
    public static int assets_audio_ads_tr_tr2 = 0x7f100006;
    public static int assets_audio_ads_tr_tr3 = 0x7f100007;
    public static int assets_audio_ads_tr_tr4 = 0x7f100008;
    public static int assets_audio_ads_tr_tr5 = 0x7f100009;
    public static int keep = 0x7f10000a;

    private raw() {}
  }
}
