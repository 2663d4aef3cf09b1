/*
 * Runs one synchronization pass as a fixed chain of download steps. On devices with root or
 * intent-root, the chain first runs the service app update, then the player update and, when
 * YouTube is handled through the API, the YouTube update. After that, every device downloads its
 * device data, feeds and files. Each step returns a list of exceptions, and a non-empty list ends
 * the pass with a SynchronizationCompletedEvent carrying it. stop() sets mDownloadLock, which is
 * checked before every step and turns the rest of the pass into a SynchronizationCanceledEvent;
 * run() clears it afterwards.
 */
package de.valdario.viewneo.player.worker.sync;

import android.content.Context;

import de.valdario.viewneo.player.events.UiBus;
import de.valdario.viewneo.player.events.sync.SynchronizationCanceledEvent;
import de.valdario.viewneo.player.events.sync.SynchronizationCompletedEvent;
import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.exception.DeviceIsUpToDateException;
import de.valdario.viewneo.player.models.exception.ViewneoException;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.services.RootService;
import de.valdario.viewneo.player.services.http.RequestResult;
import de.valdario.viewneo.player.utilities.DeveloperPreferences;
import de.valdario.viewneo.player.utilities.Logger;
import de.valdario.viewneo.player.views.playlist.playback.views.YouTubePlaybackView;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

public class SyncRunnable implements Runnable {
   private static final String TAG = SyncRunnable.class.getSimpleName();
   private final DeviceDownload mDeviceDownload;
   private final FeedDownload mFeedDownload;
   private final FileDownload mFileDownload;
   private final PlayerUpdateDownload mPlayerUpdateDownload;
   private final ServiceAppUpdateDownload mServiceAppUpdateDownload;
   private final YoutubeUpdateDownload mYoutubeUpdateDownload;
   private final EventBus mBus = UiBus.getInstance();
   /**
    * Written by stop() and read by runSync() between steps, so volatile makes a write from one
    * thread visible to the other. It is only checked between steps, while stop() aborts running
    * downloads directly.
    */
   private volatile boolean mDownloadLock;

   public SyncRunnable(Context context, int timeOut) {
      mDeviceDownload = new DeviceDownload(context, timeOut);
      mFeedDownload = new FeedDownload(context, timeOut);
      mFileDownload = new FileDownload(context, timeOut);
      mPlayerUpdateDownload = new PlayerUpdateDownload(context, timeOut);
      mServiceAppUpdateDownload = new ServiceAppUpdateDownload(context, timeOut);
      mYoutubeUpdateDownload = new YoutubeUpdateDownload(context, timeOut);
   }

   @Override public void run() {
      try {
         runSync();
      } finally {
         // Cleared in finally so that a stop() cancels only the current pass. For example, a
         // stop() before run() makes that run cancel at its first check, and the run after it
         // proceeds normally.
         mDownloadLock = false;
      }
   }

   private void runSync() {
      final RequestResult<Device> syncResult;
      ArrayList<ViewneoException> exceptions;
      boolean isDeviceUpToDate = false;

      // Update steps run only with root or intent-root. Other devices go straight to the device
      // download.
      if ((RootService.getInstance().hasRootAccess() || DeviceInfoService.getDeviceConfig().system.isIntentRootEnabled)) {
         if (mDownloadLock) {
            mBus.post(new SynchronizationCanceledEvent());
            return;
         }
         // The service app update goes first. Any exception, such as missing internet, ends the
         // pass with no sync result.
         exceptions = mServiceAppUpdateDownload.start();
         Logger.d(TAG, "Threads: ServiceAppUpdateDownload with errors: " + Arrays.toString(exceptions.toArray(new ViewneoException[exceptions.size()])));
         if (hasExceptions(exceptions)) {
            mBus.post(new SynchronizationCompletedEvent(null, exceptions));
            return;
         }

         if (mDownloadLock) {
            mBus.post(new SynchronizationCanceledEvent());
            return;
         }
         exceptions = mPlayerUpdateDownload.start();
         Logger.d(TAG, "Threads: PlayerUpdateDownload with errors: " + Arrays.toString(exceptions.toArray(new ViewneoException[exceptions.size()])));
         if (hasExceptions(exceptions)) {
            mBus.post(new SynchronizationCompletedEvent(null, exceptions));
            return;
         }

         if (mDownloadLock) {
            mBus.post(new SynchronizationCanceledEvent());
            return;
         }
         // The YouTube update runs only when the developer setting selects the API handling
         // method.
         if (DeveloperPreferences.getInstance().getYoutubeHandleMethodId() == YouTubePlaybackView.YOUTUBE_API) {
            exceptions = mYoutubeUpdateDownload.start();
            Logger.d(TAG, "Threads: YoutubeUpdateDownload with errors: " + Arrays.toString(exceptions.toArray(new ViewneoException[exceptions.size()])));
            if (hasExceptions(exceptions)) {
               mBus.post(new SynchronizationCompletedEvent(null, exceptions));
               return;
            }
         }
      }

      if (mDownloadLock) {
         mBus.post(new SynchronizationCanceledEvent());
         return;
      }
      exceptions = mDeviceDownload.start(false);
      Logger.d(TAG, "Threads: DeviceDownload with errors: " + Arrays.toString(exceptions.toArray(new ViewneoException[exceptions.size()])));
      if (hasExceptions(exceptions)) {
         // An up-to-date device is not treated as a failure. When the first exception is
         // DeviceIsUpToDateException, the pass continues with feeds and files and re-adds that
         // exception at the end.
         if ((exceptions.get(0) instanceof DeviceIsUpToDateException)) {
            isDeviceUpToDate = true;
         } else {
            mBus.post(new SynchronizationCompletedEvent(null, exceptions));
            return;
         }
      }

      if (mDownloadLock) {
         mBus.post(new SynchronizationCanceledEvent());
         return;
      }
      // Feeds and files both use the result DeviceDownload holds after its start(), and completion
      // events from here on carry that result.
      syncResult = mDeviceDownload.getSyncResult();
      exceptions = mFeedDownload.start(syncResult);
      Logger.d(TAG, "Threads: FeedDownload with errors: " + Arrays.toString(exceptions.toArray(new ViewneoException[exceptions.size()])));
      if (hasExceptions(exceptions)) {
         mBus.post(new SynchronizationCompletedEvent(syncResult, exceptions));
         return;
      }

      if (mDownloadLock) {
         mBus.post(new SynchronizationCanceledEvent());
         return;
      }
      exceptions = mFileDownload.start(syncResult);
      Logger.d(TAG, "Threads: FileDownload with errors: " + Arrays.toString(exceptions.toArray(new ViewneoException[exceptions.size()])));
      // Restores the up-to-date marker so listeners still see it. For example, a file download
      // without errors on an up-to-date device completes with a list holding just
      // DeviceIsUpToDateException.
      if (isDeviceUpToDate) {
         exceptions.add(new DeviceIsUpToDateException());
      }
      // Reached only when no earlier step failed. File download errors abort nothing and are only
      // reported here.
      mBus.post(new SynchronizationCompletedEvent(syncResult, exceptions));
   }

   private boolean hasExceptions(ArrayList<ViewneoException> exceptions) {
      // A null list counts as having no exceptions, the same as an empty one.
      return exceptions != null && exceptions.size() > 0;
   }

   public void stop() {
      // The lock is set before downloads are stopped, so the step after an aborted one sees it and
      // cancels. DeviceDownload and FeedDownload get no stop call here and run until they return.
      mDownloadLock = true;
      mPlayerUpdateDownload.stop();
      mServiceAppUpdateDownload.stop();
      mYoutubeUpdateDownload.stop();
      mFileDownload.stop();
   }
}
