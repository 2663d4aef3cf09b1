// Stand-in for the HockeyApp SDK (net.hockeyapp.android), written from the project's call sites.
package net.hockeyapp.android;

import android.content.Context;

/**
 * Does nothing; no feedback is sent.
 */
public class FeedbackManager {

    public static void register(Context context, String appIdentifier) {
    }

    public static void showFeedbackActivity(Context context) {
    }
}
