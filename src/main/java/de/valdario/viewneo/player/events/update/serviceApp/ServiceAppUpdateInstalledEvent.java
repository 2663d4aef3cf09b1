package de.valdario.viewneo.player.events.update.serviceApp;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

/**
 * Signals that a service app update has been installed.
 * <p>
 * Carries no fields; getAnalyticsData returns null, so no analytics info is attached.
 */
public class ServiceAppUpdateInstalledEvent extends AnalyticsEvent {

    @Override
    public AnalyticsInfo getAnalyticsData() {
        return null;
    }
}
