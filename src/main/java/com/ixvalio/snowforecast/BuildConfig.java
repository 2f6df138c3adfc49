package com.ixvalio.snowforecast;

/**
 * Build flags of this debug build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
