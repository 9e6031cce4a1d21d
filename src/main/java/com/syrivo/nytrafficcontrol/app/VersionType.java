/*
 * Decides from the running package name whether the app is the demo build, then serves that flag
 * and the matching analytics key to callers through static methods.
 */
package com.syrivo.nytrafficcontrol.app;

import android.content.Context;

public class VersionType {

    private static boolean IS_DEMO = false;
    
    private static final String DEMO_NAME = "com.example.nytrafficcontrol.demo";
    
    private static final String ANALYTICS_ID_DEMO = "YOUR_FLURRY_DEMO_API_KEY";
    
    private static final String ANALYTICS_ID_FULL = "YOUR_FLURRY_FULL_API_KEY";
    
    public static final String BUY_GAME_URL = "market://details?id=com.example.nytrafficcontrol.full";
    
    /**
     * Must run before isDemo or getAnalyticsId; until then both report the full build.
     */
    public static void init(final Context context) {
        IS_DEMO = context.getPackageName().equals(DEMO_NAME);
    }
    
    public static boolean isDemo() {
        return IS_DEMO;
    }
    
    public static String getAnalyticsId() {
        return IS_DEMO ? ANALYTICS_ID_DEMO : ANALYTICS_ID_FULL;
    }
}
