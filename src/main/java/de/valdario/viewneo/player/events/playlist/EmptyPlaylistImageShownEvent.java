/*
 * Records the playlist whose empty-playlist image was shown, and turns that playlist into
 * analytics data when asked.
 */
package de.valdario.viewneo.player.events.playlist;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.analytics.playlist.PlaylistEmptyType;
import de.valdario.viewneo.player.models.cloud.Playlist;

public class EmptyPlaylistImageShownEvent extends AnalyticsEvent {
    private final Playlist playlist;

    public EmptyPlaylistImageShownEvent(Playlist playlist) {
        this.playlist = playlist;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        // A new PlaylistEmptyType is built from the stored playlist on every call; no result is
        // cached.
        return new PlaylistEmptyType(playlist);
    }
}
