/*
 * Event that holds one MediaFile in a public final field, fixed when constructed, and provides no
 * analytics data.
 */
package de.valdario.viewneo.player.events.playlist;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.cloud.MediaFile;

public class MediaFileFoundLocallyEvent extends AnalyticsEvent {
    public final MediaFile mediaFile;

    public MediaFileFoundLocallyEvent(MediaFile mediaFile) {
        this.mediaFile = mediaFile;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        // Returns null, so this event has no analytics payload.
        return null;
    }
}
