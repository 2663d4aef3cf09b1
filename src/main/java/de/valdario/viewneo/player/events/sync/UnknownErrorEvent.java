package de.valdario.viewneo.player.events.sync;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

/**
 * Unknown Error Event
 * <p>
 * Posted for an UnknownErrorException returned by the server.
 */
public class UnknownErrorEvent extends AnalyticsEvent {
    public UnknownErrorEvent() {
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        // This event carries no analytics data, so callers receive null.
        return null;
    }
}
