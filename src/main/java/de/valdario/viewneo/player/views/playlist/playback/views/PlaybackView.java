/*
 * Common contract for playlist playback views: each holds an entry and a listener, can prepare,
 * play, stop and clean up, and reports a weight for its type.
 */
package de.valdario.viewneo.player.views.playlist.playback.views;

import de.valdario.viewneo.player.models.cloud.PlaylistEntry;
import de.valdario.viewneo.player.views.playlist.PlaybackListener;

public interface PlaybackView {
    /**
     * 60 × 1000 = 60,000 ms; the video view adds this one-minute grace period to its timeout
     * timer.
     */
    int DELAY_COUNT_DOWN_TIMER = 60 * 1000;

    float getWeight();

    PlaylistEntry getPlaylistEntry();

    void setPlaylistEntry(PlaylistEntry playlistEntry);

    void prepareForPlayback();

    void play();

    PlaybackListener getPlayBackListener();

    void setPlayBackListener(PlaybackListener playbackListener);

    void cleanUp();

    void stop();
}
