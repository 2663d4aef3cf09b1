package de.valdario.viewneo.player.events.device;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.analytics.sync.SyncStateType;

/**
 * Fires when the download of the sync data begins.
 */
public class DownloadSyncDataStartEvent extends AnalyticsEvent {

    @Override
    public AnalyticsInfo getAnalyticsData() {
        // Reports the sync state "start"; DownloadSyncDataCompleteEvent reports "end" with the
        // same type.
        return new SyncStateType("start");
    }

}
