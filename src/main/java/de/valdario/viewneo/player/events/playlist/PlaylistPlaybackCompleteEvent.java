/*
 * Event carrying a playlist together with three integer counters, all fixed at construction; it
 * supplies no analytics data.
 */
package de.valdario.viewneo.player.events.playlist;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.cloud.Playlist;

public class PlaylistPlaybackCompleteEvent extends AnalyticsEvent {

    public final Playlist playlist;

    /**
     * All three counters are supplied by the caller and stored as given; this class computes and
     * checks none of them.
     */
    public final int successfulPlayedEntriesCount;
    public final int playlistEndCount;
    public final int totalPlaylistEndCount;

    /**
     * Parameters map one to one onto the fields in declaration order.
     */
    public PlaylistPlaybackCompleteEvent(
            Playlist playlist, int successfulPlayedEntriesCount, int playlistEndCount, int totalPlaylistEndCount) {
        this.playlist = playlist;
        this.successfulPlayedEntriesCount = successfulPlayedEntriesCount;
        this.playlistEndCount = playlistEndCount;
        this.totalPlaylistEndCount = totalPlaylistEndCount;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        // Returns null, so this event has no analytics payload.
        return null;
    }
}
