package com.dalroren.radio.al.alam;

/**
 * The settings the Android build writes for the app; this build is a release build.
 */
public final class BuildConfig {
    /** Whether this is a debug build. */
    public static final boolean DEBUG = false;

    private BuildConfig() {
    }
}
