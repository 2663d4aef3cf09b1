package de.valdario.viewneo.player.events.sync;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.exception.ViewneoException;
import de.valdario.viewneo.player.services.http.RequestResult;

import java.util.ArrayList;

/**
 * Synchronization Completed Event
 * <p>
 * Posted by SyncRunnable when a synchronization run ends, whether it succeeded or stopped at the
 * first step that reported exceptions.
 */
public class SynchronizationCompletedEvent extends AnalyticsEvent {

    /**
     * The result of the device sync; null when the run ended before the device sync (update
     * steps) or when the device sync itself failed.
     */
    public final RequestResult<Device> syncResult;

    /**
     * The exceptions of the step that ended the run (or of the last step). Stored by reference,
     * not copied. Contains a DeviceIsUpToDateException when the server reported no new data.
     */
    public final ArrayList<ViewneoException> exceptions;

    public SynchronizationCompletedEvent(RequestResult<Device> syncResult, ArrayList<ViewneoException> exceptions) {
        this.syncResult = syncResult;
        this.exceptions = exceptions;
    }

    public RequestResult<Device> getSyncResult() {
        return syncResult;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        // The sync "end" state is already reported by DownloadSyncDataCompleteEvent.
        return null;
    }
}
