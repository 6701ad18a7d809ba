/*
 * Resolves the app's environment name from a manifest meta-data entry and caches it, together with
 * the package name, in one lazily created instance. Whichever getter runs first builds that
 * instance from the Context it receives. Later calls return those first values and ignore their
 * Context argument. isStagingEnvironment turns the cached name into a yes/no staging check.
 */
package com.elnonia.library.shared;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.elnonia.library.util.UnityLog;

public class EnvHelper {
  public static final String ANTHONYSTAGE_ENVIRONMENT = "ALPHASTAGE";

  public static final String DANSTAGE_ENVIRONMENT = "BRAVOSTAGE";

  public static final String EMULATORSTAGE_ENVIRONMENT = "EMULATORSTAGE";

  public static final String ERICSTAGE_ENVIRONMENT = "DELTASTAGE";

  public static final String PROD_ENVIRONMENT = "PROD";

  public static final String STAGE_ENVIRONMENT = "STAGE";

  public static final String UNKNOWN_ENVIRONMENT = "UNKNOWN";

  /**
   * manifest meta-data key holding the environment name
   **/
  private static final String EnvMetaDataKey = "com.elnonia.library.shared.EnvironmentName";

  /**
   * Created on the first call of either getter and never replaced afterwards.
   */
  private static EnvHelper _instance;
  private final String EnvironmentName;
  private final String PackageName;

  private EnvHelper(Context givenContext) {
    PackageName = givenContext.getPackageName();
    EnvironmentName = initEnvironmentName(givenContext);
  }

  public static String getEnvironmentName(Context givenContext) {
    return _instance != null ? _instance.EnvironmentName : (_instance = new EnvHelper(givenContext)).EnvironmentName;
  }

  public static String getPackageName(Context givenContext) {
    return _instance != null ? _instance.PackageName : (_instance = new EnvHelper(givenContext)).PackageName;
  }

  /**
   * reads the environment name from the application meta data; falls back to UNKNOWN and logs an error on failure
   */
  private static String initEnvironmentName(Context givenContext) {
    // Stays UNKNOWN if the lookup throws. That happens when the package is not found, or when
    // metaData is null so getString throws a NullPointerException.
    String envName = UNKNOWN_ENVIRONMENT;
    try {
      ApplicationInfo ai = givenContext.getPackageManager().getApplicationInfo(givenContext.getPackageName(), PackageManager.GET_META_DATA);
      Bundle bundle = ai.metaData;
      // When the key is absent, getString returns the UNKNOWN default, so a missing entry and a
      // failed lookup give the same result.
      envName = bundle.getString(EnvMetaDataKey, UNKNOWN_ENVIRONMENT);
    } catch (Exception e) {
      UnityLog.error("failed to retrieve env meta data: " + e.getMessage());
    }

    return envName;
  }

  public static boolean isStagingEnvironment(Context appContext) {
    String envName = getEnvironmentName(appContext);
    // True for the plain STAGE value and the four other staging values, the emulator one included;
    // PROD, UNKNOWN and any other string give false. For example, meta-data "PROD" gives false.
    return envName != null &&
        (envName.equals(STAGE_ENVIRONMENT) ||
            envName.equals(DANSTAGE_ENVIRONMENT) ||
            envName.equals(ERICSTAGE_ENVIRONMENT) ||
            envName.equals(ANTHONYSTAGE_ENVIRONMENT) ||
            envName.equals(EMULATORSTAGE_ENVIRONMENT));
  }
}
