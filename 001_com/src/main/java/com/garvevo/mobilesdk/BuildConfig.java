package com.garvevo.mobilesdk;

public final class BuildConfig {
    public static boolean DEBUG;
}
