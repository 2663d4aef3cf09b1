/*
 * Event that holds a single Font in a public final field, fixed at construction, with no analytics
 * data attached.
 */
package de.valdario.viewneo.player.events.playlist;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.cloud.Font;

public class FontDownloadCompleteEvent extends AnalyticsEvent {
    public final Font font;

    public FontDownloadCompleteEvent(Font font) {
        this.font = font;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        // Returns null, so this event has no analytics payload.
        return null;
    }
}
