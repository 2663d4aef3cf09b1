package de.valdario.viewneo.player.events.update.player;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

/**
 * Posted when the player update check has finished.
 * <p>
 * Carries the outcome of a finished update check; getAnalyticsData returns null.
 */
public class CheckPlayerUpdateCompleteEvent extends AnalyticsEvent {

    /**
     * Set once in the constructor; true when the check reported an available update.
     */
    public final boolean isUpdateAvailable;

    public CheckPlayerUpdateCompleteEvent(boolean isUpdateAvailable) {
        this.isUpdateAvailable = isUpdateAvailable;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        return null;
    }
}
