package de.valdario.viewneo.player.events.update.serviceApp;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

/**
 * Posted when the download of a service app update starts.
 * <p>
 * Carries no fields; getAnalyticsData returns null, so no analytics info is attached.
 */
public class ServiceAppUpdateDownloadStartEvent extends AnalyticsEvent {

    @Override
    public AnalyticsInfo getAnalyticsData() {
        return null;
    }
}
