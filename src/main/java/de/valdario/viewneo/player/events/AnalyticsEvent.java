package de.valdario.viewneo.player.events;

import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

/**
 * Analytics Event
 * <p>
 * Abstract base class for all events that provide analytics data
 */
public abstract class AnalyticsEvent {
    /**
     * Base for events that can carry analytics data.
     */
    public AnalyticsEvent() {
    }

    /**
     * Implementations may return null, as NoInternetEvent does.
     */
    public abstract AnalyticsInfo getAnalyticsData();
}
