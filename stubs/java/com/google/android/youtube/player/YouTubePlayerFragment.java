// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), written from the project's call sites.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;

/**
 * There is no YouTube service here, so initialization always fails with SERVICE_MISSING. As with
 * the real fragment, the answer comes later, posted to the main thread.
 */
public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationFailure(YouTubePlayerFragment.this,
                        YouTubeInitializationResult.SERVICE_MISSING);
            }
        });
    }
}
