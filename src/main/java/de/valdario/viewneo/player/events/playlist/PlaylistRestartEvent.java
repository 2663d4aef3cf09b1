/*
 * Event that carries one PlaylistEntry in a public final field, fixed when constructed, and
 * provides no analytics data.
 */
package de.valdario.viewneo.player.events.playlist;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.cloud.PlaylistEntry;

public class PlaylistRestartEvent extends AnalyticsEvent {
    public final PlaylistEntry playlistEntry;

    public PlaylistRestartEvent(PlaylistEntry playlistEntry) {
        this.playlistEntry = playlistEntry;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        // Returns null, so this event has no analytics payload.
        return null;
    }
}
