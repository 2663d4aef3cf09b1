/*
 * Field-less AnalyticsEvent subclass whose getAnalyticsData override returns null, so it supplies
 * no AnalyticsInfo.
 */
package de.valdario.viewneo.player.events.update.youtube;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

public class CheckYoutubeUpdateSkipEvent extends AnalyticsEvent {

    @Override
    public AnalyticsInfo getAnalyticsData() {
        return null;
    }
}
