package com.syvora.game;

/**
 * Stałe konfiguracyjne kompilacji.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "pl.ixtevia.vaeloria";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "mono";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "1.3.0-preview.3";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
