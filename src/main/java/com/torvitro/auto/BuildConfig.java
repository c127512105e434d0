package com.torvitro.auto;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.torvitro.auto";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 35;
    public static final String VERSION_NAME = "0.35";
    // A build setting: runs and tests point it at the backend stand-in with -Dtorvitro.api.base.
    public static final String API_BASE = System.getProperty("torvitro.api.base", "https://api.vendor.example");
    public static final String AUTO_STORE_CATALOG_URL = API_BASE + "/api/autostore/apps/";
    public static final String TELEMETRY_URL = API_BASE + "/api/telemetry/logs/";
}
