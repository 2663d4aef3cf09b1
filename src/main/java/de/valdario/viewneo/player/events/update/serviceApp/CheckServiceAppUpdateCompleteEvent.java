package de.valdario.viewneo.player.events.update.serviceApp;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

/**
 * Posted when the service app update check has finished.
 * <p>
 * Carries the outcome of a finished update check; getAnalyticsData returns null.
 */
public class CheckServiceAppUpdateCompleteEvent extends AnalyticsEvent {

    /**
     * Set once in the constructor; true when the check reported an available update.
     */
    public final boolean isUpdateAvailable;

    public CheckServiceAppUpdateCompleteEvent(boolean isUpdateAvailable) {
        this.isUpdateAvailable = isUpdateAvailable;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        return null;
    }
}
