// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), written from the project's call sites.
package com.google.android.youtube.player;

import android.content.Context;

/**
 * There is no YouTube service here, so the service is always reported missing.
 */
public final class YouTubeApiServiceUtil {

    private YouTubeApiServiceUtil() {
    }

    public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
        return YouTubeInitializationResult.SERVICE_MISSING;
    }
}
