/*
 * Callbacks a PlaybackView uses to report that its playlist entry is ready to play, failed with a
 * player error code, or has finished.
 */
package de.valdario.viewneo.player.views.playlist;

import de.valdario.viewneo.player.models.cloud.PlaylistEntry;
import de.valdario.viewneo.player.views.playlist.playback.views.PlaybackView;

public interface PlaybackListener
{
    void onPlayBackViewReady(PlaybackView view, PlaylistEntry entry);
    void onPlayBackViewUnableToPlay(PlaybackView view, PlaylistEntry entry, int playerError);
    void onPlayBackViewFinished(PlaybackView view, PlaylistEntry entry);
}
