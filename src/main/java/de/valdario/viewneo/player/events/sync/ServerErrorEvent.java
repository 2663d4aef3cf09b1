package de.valdario.viewneo.player.events.sync;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

/**
 * Server Error Event
 * <p>
 * Posted for a ServerErrorException or PageNotFoundException returned by the server.
 */
public class ServerErrorEvent extends AnalyticsEvent {
    public ServerErrorEvent() {
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        // This event carries no analytics data, so callers receive null.
        return null;
    }
}
