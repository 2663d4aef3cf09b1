package de.valdario.viewneo.player.events;

import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

/**
 * No Internet Event
 * <p>
 * The <code>NoInternetEvent</code> signals that no internet is available
 */
public class NoInternetEvent extends AnalyticsEvent {
    public NoInternetEvent() {
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        // This event carries no analytics data, so callers receive null.
        return null;
    }
}
