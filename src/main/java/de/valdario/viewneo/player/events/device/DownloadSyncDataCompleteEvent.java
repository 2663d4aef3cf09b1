/*
 * Marks the end of a sync data download and holds the device. For analytics it reports a sync
 * state labelled "end", which pairs with the "start" state of DownloadSyncDataStartEvent.
 */
package de.valdario.viewneo.player.events.device;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.analytics.sync.SyncStateType;
import de.valdario.viewneo.player.models.cloud.Device;

/**
 * Fires when the download of the sync data is complete.
 */
public class DownloadSyncDataCompleteEvent extends AnalyticsEvent {

    /**
     * Set once in the constructor and not checked for null. The analytics data does not depend on
     * it.
     */
    public final Device device;

    public DownloadSyncDataCompleteEvent(Device device) {
        this.device = device;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        return new SyncStateType("end");
    }

}
