/*
 * Event without fields that signals only through its type and returns null analytics data.
 */
package de.valdario.viewneo.player.events.playlist;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

public class YoutubeApiShowEvent extends AnalyticsEvent {
    @Override
    public AnalyticsInfo getAnalyticsData() {
        return null;
    }
}
