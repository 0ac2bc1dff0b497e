package com.garvevo.mobilesdk;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
