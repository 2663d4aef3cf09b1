/*
 * Event carrying a playlist name and a device rotation value, both fixed at construction; it
 * supplies no analytics data.
 */
package de.valdario.viewneo.player.events.playlist;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

public class PlaylistDownloadCompleteEvent extends AnalyticsEvent {
    public final String playlistName;
    public final int deviceRotation;

    /**
     * The rotation comes first and the name second, the reverse of the field order.
     */
    public PlaylistDownloadCompleteEvent(int deviceRotation, String playlistName) {
        this.deviceRotation = deviceRotation;
        this.playlistName = playlistName;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        return null;
    }
}
