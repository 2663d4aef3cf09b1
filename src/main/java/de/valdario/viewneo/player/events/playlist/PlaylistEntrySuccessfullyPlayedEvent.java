/*
 * Event carrying a playlist entry and its index, fixed at construction, and converting the entry
 * into analytics data when asked.
 */
package de.valdario.viewneo.player.events.playlist;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.analytics.playlist.PlaylistEntryEndType;
import de.valdario.viewneo.player.models.cloud.PlaylistEntry;

public class PlaylistEntrySuccessfullyPlayedEvent extends AnalyticsEvent {
    public final int index;
    public final PlaylistEntry playlistEntry;

    public PlaylistEntrySuccessfullyPlayedEvent(int index, PlaylistEntry playlistEntry) {
        this.index = index;
        this.playlistEntry = playlistEntry;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        // A new PlaylistEntryEndType is built from the entry alone on every call; the index stays
        // only in the public field.
        return new PlaylistEntryEndType(playlistEntry);
    }
}
