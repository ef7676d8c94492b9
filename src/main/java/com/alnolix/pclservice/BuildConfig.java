package com.alnolix.pclservice;

/**
 * Build constants, as Android's build generates them for a test build whose time limit has
 * passed.
 */
public final class BuildConfig {
    public static final boolean isTestVersion = true;
    public static final long LimitTimeUsed = 0L;
}
