/*
 * Event with a mutable media file and integer progress and no constructor arguments, so one
 * instance can be refilled through update and reused; it has no analytics data.
 */
package de.valdario.viewneo.player.events.playlist;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.cloud.MediaFile;

public class MediaFileDownloadProgressEvent extends AnalyticsEvent {
    public MediaFile mediaFile;
    public int progress;

    /**
     * Until the first update, mediaFile is null and progress is 0.
     */
    public void update(MediaFile mediaFile, int progress) {
        this.mediaFile = mediaFile;
        this.progress = progress;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        return null;
    }
}
