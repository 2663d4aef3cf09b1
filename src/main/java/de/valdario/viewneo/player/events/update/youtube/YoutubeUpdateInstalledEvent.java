/*
 * Event with no fields and an explicit empty public constructor; getAnalyticsData returns null, so
 * it supplies no AnalyticsInfo.
 */
package de.valdario.viewneo.player.events.update.youtube;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

public class YoutubeUpdateInstalledEvent extends AnalyticsEvent {

    public YoutubeUpdateInstalledEvent() {
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        return null;
    }
}
