/*
 * Event with a mutable font and integer progress and no constructor arguments, so one instance can
 * be refilled through update and reused; it supplies no analytics data.
 */
package de.valdario.viewneo.player.events.playlist;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.cloud.Font;

public class FontDownloadProgressEvent extends AnalyticsEvent {
    public Font font;
    public int progress;

    /**
     * Until the first update, font is null and progress is 0.
     */
    public void update(Font font, int progress) {
        this.font = font;
        this.progress = progress;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        return null;
    }
}
