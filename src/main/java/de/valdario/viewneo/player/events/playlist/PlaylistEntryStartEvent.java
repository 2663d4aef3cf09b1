/*
 * Event carrying a playlist entry and its index, both fixed at construction, and turning the entry
 * into analytics data on request.
 */
package de.valdario.viewneo.player.events.playlist;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.analytics.playlist.PlaylistEntryStartType;
import de.valdario.viewneo.player.models.cloud.PlaylistEntry;

public class PlaylistEntryStartEvent extends AnalyticsEvent {
    public final int index;
    public final PlaylistEntry playlistEntry;

    public PlaylistEntryStartEvent(int index, PlaylistEntry playlistEntry) {
        this.index = index;
        this.playlistEntry = playlistEntry;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        // Only the entry goes into the new PlaylistEntryStartType, built on each call; the index
        // is not passed on.
        return new PlaylistEntryStartType(playlistEntry);
    }
}
