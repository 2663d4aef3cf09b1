package de.valdario.viewneo.player.events.sync;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

/**
 * Synchronization Canceled Event
 * <p>
 * Posted by SyncRunnable when a synchronization run was stopped before it finished.
 */
public class SynchronizationCanceledEvent extends AnalyticsEvent {
    public SynchronizationCanceledEvent() {
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        // This event carries no analytics data, so callers receive null.
        return null;
    }
}
