/*
 * Does the same update cycle as the player update, but for the service app package. It asks the
 * update server for the newest build in the standard or white-label flavor, compares it with the
 * installed version, and then installs a cached APK with a matching MD5 or downloads and installs
 * a fresh one. Every stage is posted as an event on mBus. Unlike the player flow, no watchdog
 * timer is armed, and the installed event follows as soon as installApk returns. Only a missing
 * network or a connectivity failure puts anything into the returned list.
 */
package de.valdario.viewneo.player.worker.sync;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;

import de.valdario.viewneo.player.events.update.serviceApp.CheckServiceAppUpdateCompleteEvent;
import de.valdario.viewneo.player.events.update.serviceApp.CheckServiceAppUpdateErrorEvent;
import de.valdario.viewneo.player.events.update.serviceApp.CheckServiceAppUpdateSkipEvent;
import de.valdario.viewneo.player.events.update.serviceApp.CheckServiceAppUpdateStartEvent;
import de.valdario.viewneo.player.events.update.serviceApp.ServiceAppUpdateDownloadCompleteEvent;
import de.valdario.viewneo.player.events.update.serviceApp.ServiceAppUpdateDownloadErrorEvent;
import de.valdario.viewneo.player.events.update.serviceApp.ServiceAppUpdateDownloadProgressEvent;
import de.valdario.viewneo.player.events.update.serviceApp.ServiceAppUpdateDownloadStartEvent;
import de.valdario.viewneo.player.events.update.serviceApp.ServiceAppUpdateInstalledEvent;
import de.valdario.viewneo.player.events.update.serviceApp.ServiceAppUpdateStartInstallEvent;
import de.valdario.viewneo.player.models.cloud.UpdateInformation;
import de.valdario.viewneo.player.models.exception.NoInternetException;
import de.valdario.viewneo.player.models.exception.ViewneoException;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.services.FileSystemService;
import de.valdario.viewneo.player.services.HttpService;
import de.valdario.viewneo.player.services.RootService;
import de.valdario.viewneo.player.services.UpdateService;
import de.valdario.viewneo.player.services.http.RequestResult;
import de.valdario.viewneo.player.utilities.Logger;

import java.io.File;
import java.util.ArrayList;

class ServiceAppUpdateDownload extends BaseDownload {
    private static final String TAG = ServiceAppUpdateDownload.class.getSimpleName();
    private final FileSystemService mFileSystemService;

    ServiceAppUpdateDownload(Context context, int timeOut) {
        super(context, timeOut);
        mFileSystemService = FileSystemService.getInstance();
    }

    /**
     * Calls the same static UpdateService.stopDownload() as PlayerUpdateDownload.stop().
     */
    @Override void stop() {
        UpdateService.stopDownload();
    }

    public ArrayList<ViewneoException> start() {
        boolean isNetworkAvailable = isNetworkAvailable();
        // Without root or intent-root nothing is checked. With the network up, that path returns
        // an empty list and posts no event unless updates are disabled.
        boolean isDownloadAllowed = RootService.getInstance().hasRootAccess() || DeviceInfoService.getDeviceConfig().system.isIntentRootEnabled;
        ArrayList<ViewneoException> exceptions = new ArrayList<>();

        if (isNetworkAvailable && isDownloadAllowed && UpdateService.isUpdateEnabled()) {
            mBus.post(new CheckServiceAppUpdateStartEvent());

            // White-labeled devices request the standardWhite build, and all other devices request
            // the standard build.
            final String flavor = DeviceInfoService.isWhiteLabeled() ? "standardWhite" : "standard";
            final RequestResult<UpdateInformation> updateResult = UpdateService.checkForUpdates(getContext(), "de.valdario.viewneo.serviceapp", flavor, getTimeOut());

            if (updateResult.error == null) {
                final UpdateInformation updateInformation = updateResult.data;

                final PackageInfo packageInfo = DeviceInfoService.getAppInfo(getContext(), "de.valdario.viewneo.serviceapp");
                // A missing service app yields version 0, and since there is no > 0 guard here,
                // any advertised version gets installed. For example, remote 3 against local 0
                // passes 3 > 0.
                final int packageVersionCode = packageInfo != null ? packageInfo.versionCode : 0;
                if (updateInformation != null && updateInformation.version > packageVersionCode) {
                    Logger.d(TAG, "New Service-App version available: v" + updateInformation.version);

                    final File apkFile = UpdateService.getUpdateLocalFile(getContext(), "de.valdario.viewneo.serviceapp", updateInformation);
                    mBus.post(new CheckServiceAppUpdateCompleteEvent(true));
                    mBus.post(new ServiceAppUpdateDownloadStartEvent());

                    // A cached file whose MD5 equals the advertised one is installed without
                    // downloading it again.
                    if (mFileSystemService.verifyChecksum(apkFile, updateInformation.md5)) {
                        //Apk with matching md5 exists, run installation
                        mBus.post(new ServiceAppUpdateDownloadCompleteEvent());
                        mBus.post(new ServiceAppUpdateStartInstallEvent());
                        Logger.d(TAG, "Installing local Service-App update: " + apkFile.getAbsolutePath());

                        UpdateService.installApk(getContext(), apkFile);
                        // Posted right after installApk returns. Unlike the player flow, no timer,
                        // retry or reboot follows.
                        mBus.post(new ServiceAppUpdateInstalledEvent());
                    } else {
                        //Apk not exists or checked md5 is different, download
                        UpdateService.deleteDownloadedUpdates(getContext());

                        HttpService.DownloadProgressListener downloadProgressListener = new HttpService.DownloadProgressListener() {
                            private int mOldProgress;

                            // Only strictly rising values are logged and posted. mOldProgress
                            // starts at 0, so the sequence 0, 5, 5, 3, 40 posts only 5 and 40.
                            @Override public void onDownloadProgress(int progress) {
                                if (mOldProgress < progress) {
                                    mOldProgress = progress;
                                    Logger.d(TAG, "Service-App update download: " + progress);
                                    mBus.post(new ServiceAppUpdateDownloadProgressEvent(progress));
                                }
                            }
                        };

                        // The package name is passed so the download fetches the service app build
                        // chosen by the check above.
                        if (UpdateService.downloadUpdate(getContext(), mDeviceService.getDevice(), "de.valdario.viewneo.serviceapp", updateInformation, downloadProgressListener)) {
                            //Download was successful, run installation
                            mBus.post(new ServiceAppUpdateDownloadCompleteEvent());
                            mBus.post(new ServiceAppUpdateStartInstallEvent());
                            Logger.d(TAG, "Installing downloaded Service-App update: " + apkFile.getAbsolutePath());

                            UpdateService.installApk(getContext(), apkFile);
                            mBus.post(new ServiceAppUpdateInstalledEvent());
                        } else {
                            //Download not was successful
                            mBus.post(new ServiceAppUpdateDownloadErrorEvent());
                            // No exception is added here, so the returned list stays empty and
                            // SyncRunnable continues with the player update.
                            Logger.d(TAG, "Could not download: " + updateInformation.src);
                        }
                    }
                } else {
                    //No current update available
                    mBus.post(new CheckServiceAppUpdateCompleteEvent(false));
                    Logger.d(TAG, "Service-App is up to date");
                }
            } else {
                //Error while fetching information
                updateResult.error.printStackTrace();
                Logger.d(TAG, "Check for Service-App update has an error");
                mBus.post(new CheckServiceAppUpdateErrorEvent(updateResult.error));

                // Only timeouts and missing connections become a NoInternetException, which ends
                // the sync pass. Other request errors are posted as events but leave the list
                // empty.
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
                mBus.post(new CheckServiceAppUpdateSkipEvent());
            }
        }
        return exceptions;
    }
}
