package de.valdario.viewneo.player.worker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import de.valdario.viewneo.player.events.UiBus;
import de.valdario.viewneo.player.events.device.DeviceIsUpToDateEvent;
import de.valdario.viewneo.player.events.device.NewDeviceDownloadedEvent;
import de.valdario.viewneo.player.events.device.NewPlaylistAvailableEvent;
import de.valdario.viewneo.player.events.device.PlaylistConfigurationChangedEvent;
import de.valdario.viewneo.player.events.playlist.PlaylistDownloadCompleteEvent;
import de.valdario.viewneo.player.events.sync.SynchronizationCompletedEvent;
import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.cloud.PlaylistState;
import de.valdario.viewneo.player.models.exception.DeviceIsUpToDateException;
import de.valdario.viewneo.player.models.exception.ViewneoException;
import de.valdario.viewneo.player.services.DeviceService;
import de.valdario.viewneo.player.services.DisplayService;
import de.valdario.viewneo.player.services.PlaylistService;
import de.valdario.viewneo.player.utilities.Logger;
import de.valdario.viewneo.player.worker.sync.SyncRunnable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Runs the cloud sync cycle (SyncRunnable) on its own Looper thread, again and again after the
 * device's update interval (minutes) while started. At the end of each run it saves the new device
 * and tells the player what changed: NewDeviceDownloadedEvent, NewPlaylistAvailableEvent (playlist
 * differs), PlaylistConfigurationChangedEvent (same playlist, other player settings),
 * DeviceIsUpToDateEvent, and PlaylistDownloadCompleteEvent once the files are downloaded and
 * those the device no longer uses are deleted.
 */
public class SyncWorker {

    private static final String TAG = SyncWorker.class.getSimpleName();

    /**
     * Request timeout of each sync step in seconds.
     */
    private static final int TIMEOUT_HTTP = 60;
    /**
     * Used when the device has no update interval (yet).
     */
    private static final int DEFAULT_UPDATE_INTERVAL_MINUTES = 5;

    @SuppressLint("StaticFieldLeak")
    private static SyncWorker sInstance;

    private final Context mContext;
    private final Handler mHandler;
    private final EventBus mBus = UiBus.getInstance();
    private SyncRunnable mSyncRunnable;
    private volatile boolean mIsStarted;
    private volatile boolean mIsRunning;

    private final Runnable mSyncTask = new Runnable() {
        @Override
        public void run() {
            // Built here because SyncRunnable must be constructed on a Looper thread.
            if (mSyncRunnable == null) {
                mSyncRunnable = new SyncRunnable(mContext, TIMEOUT_HTTP);
            }
            Logger.d(TAG, "Synchronization started");
            mIsRunning = true;
            try {
                mSyncRunnable.run();
            } finally {
                mIsRunning = false;
            }
        }
    };

    /**
     * The periodic run, kept apart from mSyncTask so that scheduling it never drops a run asked for
     * with startSynchronization.
     */
    private final Runnable mNextSyncTask = new Runnable() {
        @Override
        public void run() {
            mSyncTask.run();
        }
    };

    private SyncWorker(Context context) {
        mContext = context;
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        mHandler = new Handler(thread.getLooper());
        mBus.register(this);
    }

    public static synchronized SyncWorker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SyncWorker(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Starts a run now (after the running one, if any) and keeps syncing after each update
     * interval until stopSynchronization is called.
     */
    public void startSynchronization() {
        mIsStarted = true;
        mHandler.removeCallbacks(mNextSyncTask);
        mHandler.removeCallbacks(mSyncTask);
        mHandler.post(mSyncTask);
    }

    /**
     * Drops the next scheduled run and stops the running one at its next step.
     */
    public void stopSynchronization() {
        mIsStarted = false;
        mHandler.removeCallbacks(mNextSyncTask);
        mHandler.removeCallbacks(mSyncTask);
        SyncRunnable syncRunnable = mSyncRunnable;
        // Only a running sync is stopped: the downloads it stops are shared with the setup screens.
        if (syncRunnable != null && mIsRunning) {
            syncRunnable.stop();
        }
    }

    public Device getDevice() {
        return DeviceService.getInstance().getDevice();
    }

    public void deleteUnusedMediaFiles(Context context) {
        Device device = getDevice();
        PlaylistService.deleteUnusedMediaFiles(context, device);
        PlaylistService.deleteUnusedFonts(context, device);
    }

    /**
     * Stops syncing and wipes the stored device, settings and files (network settings are kept).
     */
    public void deleteAllData(Context context) {
        stopSynchronization();
        DeviceService.getInstance().deleteAllData(context);
    }

    /**
     * Runs on the sync thread (posted there by SyncRunnable), so the device is saved before the
     * events below go out.
     */
    @Subscribe(threadMode = ThreadMode.POSTING, priority = 1)
    public void onSynchronizationCompleted(SynchronizationCompletedEvent event) {
        boolean isUpToDate = false;
        boolean hasErrors = false;
        if (event.exceptions != null) {
            for (ViewneoException exception : event.exceptions) {
                if (exception instanceof DeviceIsUpToDateException) {
                    isUpToDate = true;
                } else {
                    hasErrors = true;
                }
            }
        }

        DeviceService deviceService = DeviceService.getInstance();
        Device newDevice = event.syncResult != null && event.syncResult.error == null ? event.syncResult.data : null;
        if (newDevice != null) {
            Device oldDevice = deviceService.getDevice();
            deviceService.saveDevice(newDevice);
            mBus.post(new NewDeviceDownloadedEvent(newDevice));

            if (newDevice.comparePlaylists(oldDevice) != PlaylistState.EQUAL) {
                mBus.post(new NewPlaylistAvailableEvent(newDevice));
            } else if (newDevice.isPropertiesForPlayerChanged(oldDevice)) {
                mBus.post(new PlaylistConfigurationChangedEvent(newDevice));
            }
            if (oldDevice == null || newDevice.isScreenScaleChanged(oldDevice)) {
                DisplayService.setScreenScale(newDevice.screenScale);
            }
        } else if (isUpToDate) {
            // Keeps the live ticker titles the feed step put into the stored device.
            deviceService.saveDevice(deviceService.getDevice());
            mBus.post(new DeviceIsUpToDateEvent());
        }

        Device device = deviceService.getDevice();
        if (event.syncResult != null && !hasErrors && device != null) {
            deleteUnusedMediaFiles(mContext);
            mBus.post(new PlaylistDownloadCompleteEvent(device.rotation, device.playlist != null ? device.playlist.name : ""));
        }

        scheduleNextRun(device);
    }

    private void scheduleNextRun(Device device) {
        if (mIsStarted) {
            int minutes = device != null && device.updateInterval > 0 ? device.updateInterval : DEFAULT_UPDATE_INTERVAL_MINUTES;
            Logger.d(TAG, "Next synchronization in " + minutes + " min");
            mHandler.removeCallbacks(mNextSyncTask);
            mHandler.postDelayed(mNextSyncTask, minutes * 60000L);
        }
    }
}
