package com.lorrilin.utils;

/**
 * The app's version, as the manifest's versionName gives it; it needs no Context.
 */
public class ApplicationInfo {
    public String AppVersion() {
        return "1.0";
    }
}
