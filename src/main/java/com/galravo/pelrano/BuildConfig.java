package com.galravo.pelrano;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.pelephone.car_obd";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pelephoneFlavor";
  public static final int VERSION_CODE = 2001018;
  public static final String VERSION_NAME = "2.1.18";
}
