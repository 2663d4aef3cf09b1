// Stand-in for the HockeyApp SDK (net.hockeyapp.android), written from the project's call sites.
package net.hockeyapp.android;

import android.content.Context;

/**
 * Keeps the registered listener; no crash reports are sent.
 */
public class CrashManager {

    private static CrashManagerListener sListener;

    public static void register(Context context, String appIdentifier, CrashManagerListener listener) {
        sListener = listener;
    }
}
