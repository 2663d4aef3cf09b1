package de.valdario.viewneo.player.events.update.serviceApp;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

/**
 * Posted when the service app update has been downloaded (or was already present).
 * <p>
 * Carries no fields; getAnalyticsData returns null, so no analytics info is attached.
 */
public class ServiceAppUpdateDownloadCompleteEvent extends AnalyticsEvent {

    @Override
    public AnalyticsInfo getAnalyticsData() {
        return null;
    }
}
