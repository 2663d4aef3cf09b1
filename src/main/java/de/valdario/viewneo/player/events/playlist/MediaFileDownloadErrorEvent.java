/*
 * Event that carries the media file whose download failed and converts it into analytics data on
 * request.
 */
package de.valdario.viewneo.player.events.playlist;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.analytics.sync.FileDownloadErrorType;
import de.valdario.viewneo.player.models.cloud.MediaFile;

public class MediaFileDownloadErrorEvent extends AnalyticsEvent {
    public final MediaFile mediaFile;

    public MediaFileDownloadErrorEvent(MediaFile mediaFile) {
        this.mediaFile = mediaFile;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        // Builds a new FileDownloadErrorType from the stored media file on every call instead of
        // keeping one.
        return new FileDownloadErrorType(mediaFile);
    }
}
