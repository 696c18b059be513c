package se.brisatra.quizkampen.base;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "se.brisatra.pixduel.us.premium";
  public static final String BUILD_TYPE = "pixrelease";
  public static final String FLAVOR = "global_pPremium";
  public static final int VERSION_CODE = 1445;
  public static final String VERSION_NAME = "4.4.5";
  // Fields from product flavor: global_p
  public static final String FLAVOR_language = "global_p";
  // Fields from product flavor: premium
  public static final String FLAVOR_type = "premium";
}
