/**
 * Build constants that a Gradle build generates; written by hand for the Maven build.
 */
package com.pelmebex.talker;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelmebex.talker";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 10514;
  public static final String VERSION_NAME = "1.0.10514";
  // Default server environment; another one (such as CUSTOM) is chosen in the app's settings.
  public static final ellevio.BaseUriConfig API_CONFIG = ellevio.BaseUriConfig.PROD_CONFIG;
  public static final String LOG_BUILD_CONFIG = "APPLICATION_ID : " + APPLICATION_ID
      + "\nBUILD_TYPE     : " + BUILD_TYPE
      + "\nDEBUG          : " + DEBUG
      + "\nFLAVOR         : " + FLAVOR
      + "\nVERSION_CODE   : " + VERSION_CODE
      + "\nVERSION_NAME   : " + VERSION_NAME;
}
