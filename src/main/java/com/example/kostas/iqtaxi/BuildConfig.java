package com.example.kostas.iqtaxi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "gr.iqs.iqtaxi_azure";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "iqtaxi_azure";
  public static final int VERSION_CODE = 669;
  public static final String VERSION_NAME = "6.6.9";
}
