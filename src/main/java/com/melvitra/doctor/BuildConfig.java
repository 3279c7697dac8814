package com.melvitra.doctor;

/** What Gradle would generate: the build's settings. ENVIRONMENT false is the test environment. */
public final class BuildConfig {
    public static final boolean ENVIRONMENT = false;
}
