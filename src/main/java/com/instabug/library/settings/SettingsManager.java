/*
 * Static holder for one primary color int, set and read without an instance.
 */
package com.instabug.library.settings;

/**
 * The library's settings.
 */
public final class SettingsManager {

    /**
     * Volatile, so a color set on any thread is seen by later reads.
     */
    private static volatile int primaryColor = 0xFF1D82DC;

    private SettingsManager() {
    }

    public static int getPrimaryColor() {
        return primaryColor;
    }

    public static void setPrimaryColor(int color) {
        primaryColor = color;
    }
}
