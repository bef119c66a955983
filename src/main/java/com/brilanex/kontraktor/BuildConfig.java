package com.brilanex.kontraktor;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.brilanex.kontraktor.monitor";
  public static final boolean MONITOR_ONLY = true;
  public static final boolean TABLET_ACCESS = false;
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "monitor";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.2-monitor";
}
