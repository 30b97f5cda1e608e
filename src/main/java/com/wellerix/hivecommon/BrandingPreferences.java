package com.wellerix.hivecommon;

/**
 * Build defaults for driver identity and behaviour; the version parts read together give
 * 2.5.38.1058 when joined major, minor, hot fix, build.
 */
public final class BrandingPreferences {

    public static final Boolean defaultCatalogSchemaSwitch = false;

    public static final int defaultDriverMajorVersion = 2;
    public static final int defaultDriverMinorVersion = 5;
    public static final int defaultDriverHotFixVersion = 38;
    public static final int defaultDriverBuildNumber = 1058;

    public static final String defaultDriverName = "ImpalaJDBC";
    public static final boolean defaultPreparedMetaLimitZero = true;
    public static final boolean defaultLowerCaseColumnNameAliase = true;
    public static final String defaultVendorName = "Simba";
}
