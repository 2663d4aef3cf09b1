/*
 * Event carrying a skipped playlist entry and its index, both fixed at construction, and turning
 * the entry into analytics data when asked.
 */
package de.valdario.viewneo.player.events.playlist;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.analytics.playlist.PlaylistEntrySkippedType;
import de.valdario.viewneo.player.models.cloud.PlaylistEntry;

public class PlaylistEntrySkippedEvent extends AnalyticsEvent {
    public final int index;
    public final PlaylistEntry playlistEntry;

    public PlaylistEntrySkippedEvent(int index, PlaylistEntry playlistEntry) {
        this.index = index;
        this.playlistEntry = playlistEntry;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        // Only the entry goes into the new PlaylistEntrySkippedType; the index stays only in the
        // public field.
        return new PlaylistEntrySkippedType(playlistEntry);
    }
}
