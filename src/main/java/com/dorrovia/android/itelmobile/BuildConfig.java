package com.dorrovia.android.itelmobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorrovia.android.itelmobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ITEL";
  public static final int VERSION_CODE = 43;
  public static final String VERSION_NAME = "2.3.0";
}
