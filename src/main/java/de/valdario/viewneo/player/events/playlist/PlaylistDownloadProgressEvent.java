/*
 * Event holding a mutable PlaylistDownloadProgress that is replaced through setProgress, so one
 * instance can be reused; it supplies no analytics data.
 */
package de.valdario.viewneo.player.events.playlist;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.services.playlist.PlaylistDownloadProgress;

public class PlaylistDownloadProgressEvent extends AnalyticsEvent {
    public PlaylistDownloadProgress progress;

    /**
     * The field stays null until this is first called.
     */
    public void setProgress(PlaylistDownloadProgress progress) {
        this.progress = progress;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        return null;
    }
}
