/*
 * Event that carries the media file whose download completed and converts it into analytics data
 * on request.
 */
package de.valdario.viewneo.player.events.playlist;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.analytics.sync.FileDownloadedType;
import de.valdario.viewneo.player.models.cloud.MediaFile;

public class MediaFileDownloadCompleteEvent extends AnalyticsEvent {
    public final MediaFile mediaFile;

    public MediaFileDownloadCompleteEvent(MediaFile mediaFile) {
        this.mediaFile = mediaFile;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        // Builds a new FileDownloadedType from the stored media file on every call instead of
        // keeping one.
        return new FileDownloadedType(mediaFile);
    }
}
