// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), written from the project's call sites.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS, SERVICE_MISSING
}
