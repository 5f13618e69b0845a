package com.selbenor.devicemanager;

public final class BuildConfig {
    public static final String ANDROID_DEVICE_MANAGER_AUTH_SECRET = "AUTH_SECRET_PLACEHOLDER";
    public static final String ANDROID_DEVICE_MANAGER_CYPHER_KEY = "CYPHER_KEY_PLACEHOLDER";
    public static final String ANDROID_DEVICE_MANAGER_FACTS_API_KEY = "FACTS_API_KEY_PLACEHOLDER";
    public static final String ANDROID_DEVICE_MANAGER_MQTT_PASSWORD = "MQTT_PASSWORD_PLACEHOLDER";
    public static final String ANDROID_DEVICE_MANAGER_MQTT_USERNAME = "desktop";
    public static final String APPLICATION_ID = "com.selbenor.devicemanager";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final boolean DEBUG_MODE = false;
    public static final String FLAVOR = "totem_1";
    public static final String GIT_BRANCH = "release/24.02.01_fix_proxy";
    public static final String GIT_HASHCODE = "ef436c44";
    public static final int LOG_FORCE = 1;
    public static final int LOG_LEVEL = 1;
    public static final int VERSION_CODE = 24022846;
    public static final String VERSION_NAME = "24.02.00";
}
