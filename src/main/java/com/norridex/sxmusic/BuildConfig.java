package com.norridex.sxmusic;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.norridex.sxmusic.tv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tv";
  public static final int VERSION_CODE = 256;
  public static final String VERSION_NAME = "2.5.5";
  public static final boolean IS_TV = true;
  public static final String LEVELPLAY_APP_KEY = "YOUR_LEVELPLAY_APP_KEY";
  public static final String LEVELPLAY_INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
  public static final String LEVELPLAY_BANNER_AD_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID";
  public static final String LEVELPLAY_REWARDED_AD_UNIT_ID = "YOUR_REWARDED_AD_UNIT_ID";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final String REACT_NATIVE_RELEASE_LEVEL = "stable";
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = true;
}
