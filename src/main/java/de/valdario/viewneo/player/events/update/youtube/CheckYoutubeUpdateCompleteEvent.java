/*
 * Event holding one final boolean, isUpdateAvailable, set in the constructor; its getAnalyticsData
 * override returns null, so it supplies no AnalyticsInfo.
 */
package de.valdario.viewneo.player.events.update.youtube;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

public class CheckYoutubeUpdateCompleteEvent extends AnalyticsEvent {


    public final boolean isUpdateAvailable;

    public CheckYoutubeUpdateCompleteEvent(boolean isUpdateAvailable) {
        this.isUpdateAvailable = isUpdateAvailable;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        return null;
    }
}
