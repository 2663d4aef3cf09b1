package de.valdario.viewneo.player.events.update.player;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

/**
 * Posted when the player update check is skipped.
 * <p>
 * Carries no fields; getAnalyticsData returns null, so no analytics info is attached.
 */
public class CheckPlayerUpdateSkipEvent extends AnalyticsEvent {

    @Override
    public AnalyticsInfo getAnalyticsData() {
        return null;
    }
}
