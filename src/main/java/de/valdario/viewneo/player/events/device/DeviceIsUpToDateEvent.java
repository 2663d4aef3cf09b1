package de.valdario.viewneo.player.events.device;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.analytics.sync.SyncStateType;

/**
 * Signals that the data of the device is up-to-date.
 */
public class DeviceIsUpToDateEvent extends AnalyticsEvent {

    @Override
    public AnalyticsInfo getAnalyticsData() {
        // Reports the sync state "up-to-date"; a new instance is built on every call.
        return new SyncStateType("up-to-date");
    }

}
