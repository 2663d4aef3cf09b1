/*
 * Checks the update server for a newer player build and either installs a cached APK whose MD5
 * matches or downloads a fresh one and installs that, posting each stage as an event on mBus.
 * start() does this only when the network is up, root or intent-root is available and updates are
 * enabled; otherwise it only records why nothing happened. Each time an install is begun, a
 * 60-second timer is armed. If it expires, onFinish reruns start() while mRebootCounter allows,
 * then reboots the device. The returned list holds a NoInternetException only for connectivity
 * failures, so an empty list lets the caller continue.
 */
package de.valdario.viewneo.player.worker.sync;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.CountDownTimer;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;

import de.valdario.viewneo.player.events.UiBus;
import de.valdario.viewneo.player.events.logging.SystemRebootEvent;
import de.valdario.viewneo.player.events.update.player.CheckPlayerUpdateCompleteEvent;
import de.valdario.viewneo.player.events.update.player.CheckPlayerUpdateErrorEvent;
import de.valdario.viewneo.player.events.update.player.CheckPlayerUpdateSkipEvent;
import de.valdario.viewneo.player.events.update.player.CheckPlayerUpdateStartEvent;
import de.valdario.viewneo.player.events.update.player.PlayerUpdateDownloadCompleteEvent;
import de.valdario.viewneo.player.events.update.player.PlayerUpdateDownloadErrorEvent;
import de.valdario.viewneo.player.events.update.player.PlayerUpdateDownloadProgressEvent;
import de.valdario.viewneo.player.events.update.player.PlayerUpdateDownloadStartEvent;
import de.valdario.viewneo.player.events.update.player.PlayerUpdateInstallEvent;
import de.valdario.viewneo.player.models.cloud.UpdateInformation;
import de.valdario.viewneo.player.models.exception.NoInternetException;
import de.valdario.viewneo.player.models.exception.ViewneoException;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.services.FileSystemService;
import de.valdario.viewneo.player.services.HttpService;
import de.valdario.viewneo.player.services.RootService;
import de.valdario.viewneo.player.services.UpdateService;
import de.valdario.viewneo.player.services.http.RequestResult;
import de.valdario.viewneo.player.services.shell.commands.IntentCommands;
import de.valdario.viewneo.player.services.shell.commands.SystemCommands;
import de.valdario.viewneo.player.utilities.Logger;

import java.io.File;
import java.util.ArrayList;

public class PlayerUpdateDownload extends BaseDownload {
   private static final String TAG = PlayerUpdateDownload.class.getSimpleName();

   /**
    * Watchdog armed whenever an install is begun. It ticks every second for 60 seconds, and if it
    * runs out while still armed, onFinish either retries the whole check or reboots.
    */
   private final CountDownTimer mTimeoutTimer = new CountDownTimer(60000, 1000) {
      @Override
      public void onTick(long millisUntilFinished) {
         Logger.d(TAG, "Next check in " + millisUntilFinished / 1000 + " seconds");
      }

      @Override
      public void onFinish() {
         // With the counter starting at 3, the first three expirations lower it to 2, 1 and 0 and
         // rerun start(); a fourth expiration reboots. A later expiration only happens if the
         // rerun reaches an install again and rearms the timer.
         if (mRebootCounter > 0) {
            mRebootCounter--;
            start();
         } else {
            UiBus.getInstance().post(new SystemRebootEvent("Player update error"));
            // The reboot goes through an intent when intent-root is configured, otherwise through
            // a system command.
            if (DeviceInfoService.getDeviceConfig().system.isIntentRootEnabled) IntentCommands.reboot(getContext());
            else SystemCommands.reboot();
         }
      }
   };
   private final FileSystemService mFileSystemService;
   /**
    * Retries left before the watchdog reboots. It is set to 3 in the constructor and only ever
    * decremented, so start() never refills it.
    */
   private int mRebootCounter;

   public PlayerUpdateDownload(Context context, int timeOut) {
      super(context, timeOut);
      mRebootCounter = 3;
      mFileSystemService = FileSystemService.getInstance();
   }

   /**
    * Calls the same static UpdateService.stopDownload() that ServiceAppUpdateDownload.stop() uses.
    */
   @Override void stop() {
      UpdateService.stopDownload();
   }

   public ArrayList<ViewneoException> start() {
      boolean isNetworkAvailable = isNetworkAvailable();
      // Without root or intent-root nothing is checked. With the network up, the method then
      // returns an empty list, and if updates are enabled it posts no event at all.
      boolean isDownloadAllowed = RootService.getInstance().hasRootAccess() || DeviceInfoService.getDeviceConfig().system.isIntentRootEnabled;
      ArrayList<ViewneoException> exceptions = new ArrayList<>();

      if (isNetworkAvailable && isDownloadAllowed && UpdateService.isUpdateEnabled()) {
         mBus.post(new CheckPlayerUpdateStartEvent());

         //Do player update check
         final RequestResult<UpdateInformation> updateResult = UpdateService.checkForUpdates(getContext(), getTimeOut());

         if (updateResult.error == null) {
            final UpdateInformation updateInformation = updateResult.data;

            final PackageInfo packageInfo = DeviceInfoService.getAppInfo(getContext());
            // Missing package info yields 0, and the > 0 test below then reports the player as up
            // to date. For example, remote version 42 against local 0 is not installed.
            final int packageVersionCode = packageInfo != null ? packageInfo.versionCode : 0;
            if (packageVersionCode > 0 && updateInformation != null && updateInformation.version > packageVersionCode) {
               Logger.d(TAG, "New player version available: v" + updateInformation.version);

               final File apkFile = UpdateService.getUpdateLocalFile(getContext(), updateInformation);
               mBus.post(new CheckPlayerUpdateCompleteEvent(true));
               mBus.post(new PlayerUpdateDownloadStartEvent());

               // A cached file whose MD5 equals the advertised one is installed without
               // downloading it again.
               if (mFileSystemService.verifyChecksum(apkFile, updateInformation.md5)) {
                  //Apk with matching md5 exists, run installation
                  mBus.post(new PlayerUpdateDownloadCompleteEvent());
                  mBus.post(new PlayerUpdateInstallEvent());
                  // Calling cancel() before start() restarts the countdown from the full 60
                  // seconds, even if an earlier install left it running.
                  mTimeoutTimer.cancel();
                  mTimeoutTimer.start();
                  Logger.d(TAG, "Installing local player update: " + apkFile.getAbsolutePath());

                  UpdateService.installApk(getContext(), apkFile);
               } else {
                  //Apk not exists or checked md5 is different, download
                  UpdateService.deleteDownloadedUpdates(getContext());

                  HttpService.DownloadProgressListener downloadProgressListener = new HttpService.DownloadProgressListener() {
                     private int mOldProgress;

                     // Only strictly rising values are logged and posted. mOldProgress starts at
                     // 0, so the sequence 0, 10, 10, 7, 25 posts just 10 and 25.
                     @Override public void onDownloadProgress(int progress) {
                        if (mOldProgress < progress) {
                           mOldProgress = progress;
                           Logger.d(TAG, "Update player download: " + progress);
                           mBus.post(new PlayerUpdateDownloadProgressEvent(progress));
                        }
                     }
                  };

                  if (UpdateService.downloadUpdate(getContext(), mDeviceService.getDevice(), updateInformation, downloadProgressListener)) {
                     //Download was successful, run installation
                     mBus.post(new PlayerUpdateDownloadCompleteEvent());
                     mBus.post(new PlayerUpdateInstallEvent());
                     mTimeoutTimer.cancel();
                     mTimeoutTimer.start();
                     Logger.d(TAG, "Installing downloaded player update: " + apkFile.getAbsolutePath());

                     UpdateService.installApk(getContext(), apkFile);
                  } else {
                     //Download not was successful
                     mBus.post(new PlayerUpdateDownloadErrorEvent());
                     // No exception is added here, so the returned list stays empty and
                     // SyncRunnable goes on to its next step.
                     Logger.d(TAG, "Could not download: " + updateInformation.src);
                  }
               }
            } else {
               //No current update available
               mBus.post(new CheckPlayerUpdateCompleteEvent(false));
               Logger.d(TAG, "Player-App is up to date");
            }
         } else {
            //Error while fetching information
            updateResult.error.printStackTrace();
            Logger.d(TAG, "Check for player update has an error");
            mBus.post(new CheckPlayerUpdateErrorEvent(updateResult.error));

            // Only timeouts and missing connections become a NoInternetException, which makes
            // SyncRunnable end the pass. Other request errors are posted as events but leave the
            // list empty.
            if (updateResult.error instanceof TimeoutError || updateResult.error instanceof NoConnectionError) {
               exceptions.add(new NoInternetException());
            }
         }
      } else {
         if (!isNetworkAvailable) {
            exceptions.add(new NoInternetException());
         }

         // The skip event depends only on the update setting, so it is also posted when the
         // network is down.
         if (!UpdateService.isUpdateEnabled()) {
            mBus.post(new CheckPlayerUpdateSkipEvent());
         }
      }
      return exceptions;
   }
}
