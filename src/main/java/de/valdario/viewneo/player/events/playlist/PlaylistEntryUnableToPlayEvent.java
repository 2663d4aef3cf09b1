/*
 * Event carrying a playlist entry, its index and an integer reason, all fixed at construction, and
 * converting the entry into analytics data when asked.
 */
package de.valdario.viewneo.player.events.playlist;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.analytics.playlist.PlaylistEntryErrorType;
import de.valdario.viewneo.player.models.cloud.PlaylistEntry;

public class PlaylistEntryUnableToPlayEvent extends AnalyticsEvent {
    public final int index;
    public final PlaylistEntry playlistEntry;
    public final int reason;

    public PlaylistEntryUnableToPlayEvent(int index, PlaylistEntry playlistEntry, int reason) {
        this.index = index;
        this.playlistEntry = playlistEntry;
        this.reason = reason;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        // Only the entry reaches the new PlaylistEntryErrorType; neither the index nor the reason
        // is passed into the analytics data.
        return new PlaylistEntryErrorType(playlistEntry);
    }
}
