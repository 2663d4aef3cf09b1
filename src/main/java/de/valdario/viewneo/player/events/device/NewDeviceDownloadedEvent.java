/*
 * Announces that new device data arrived and carries that device. Analytics sees it as a sync
 * state labelled "new-data", alongside the "start", "end" and "up-to-date" states of the other
 * sync events.
 */
package de.valdario.viewneo.player.events.device;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.analytics.sync.SyncStateType;
import de.valdario.viewneo.player.models.cloud.Device;

/**
 * Fires when new data of the device was downloaded.
 */
public class NewDeviceDownloadedEvent extends AnalyticsEvent {

    public final Device device;

    public NewDeviceDownloadedEvent(Device device) {
        this.device = device;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        // A new SyncStateType is built on each call, and the device field plays no part in it.
        return new SyncStateType("new-data");
    }

}
