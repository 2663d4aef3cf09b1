/*
 * Checks whether a newer version of the YouTube app is offered for this device and, if so, makes
 * sure a checksum-verified APK is on local storage and installs it. The start method runs the
 * whole flow: preconditions, update check, then either reuse of an already downloaded APK or a
 * fresh download, then installation. Each stage is reported by posting events on the shared bus
 * inherited from BaseDownload. Connectivity problems are returned to the caller as exceptions
 * instead of being thrown.
 */
package de.valdario.viewneo.player.worker.sync;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import de.valdario.viewneo.player.events.update.youtube.CheckYoutubeUpdateCompleteEvent;
import de.valdario.viewneo.player.events.update.youtube.CheckYoutubeUpdateErrorEvent;
import de.valdario.viewneo.player.events.update.youtube.CheckYoutubeUpdateSkipEvent;
import de.valdario.viewneo.player.events.update.youtube.CheckYoutubeUpdateStartEvent;
import de.valdario.viewneo.player.events.update.youtube.YoutubeUpdateDownloadCompleteEvent;
import de.valdario.viewneo.player.events.update.youtube.YoutubeUpdateDownloadErrorEvent;
import de.valdario.viewneo.player.events.update.youtube.YoutubeUpdateDownloadProgressEvent;
import de.valdario.viewneo.player.events.update.youtube.YoutubeUpdateDownloadStartEvent;
import de.valdario.viewneo.player.events.update.youtube.YoutubeUpdateInstalledEvent;
import de.valdario.viewneo.player.events.update.youtube.YoutubeUpdateStartInstallEvent;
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

public class YoutubeUpdateDownload extends BaseDownload {

    /**
     * One package name drives the update lookup, the installed version query, the local APK path
     * and the download.
     */
    public final static String PACKAGE_NAME = "com.google.android.youtube";

    private static final String TAG = YoutubeUpdateDownload.class.getSimpleName();
    private final FileSystemService mFileSystemService = FileSystemService.getInstance();

    YoutubeUpdateDownload(Context ctx, int timeOut) {
        super(ctx, timeOut);
    }

    /**
     * Delegates to the static UpdateService, so it stops that service's download rather than
     * anything held by this instance.
     */
    void stop() {
        UpdateService.stopDownload();
    }

    /**
     * The returned list is empty or holds a single NoInternetException, because the two places
     * that add one lie in exclusive branches.
     */
    public ArrayList<ViewneoException> start() {
        ArrayList<ViewneoException> exceptions = new ArrayList<>();
        boolean bNetwork = isNetworkAvailable();

        boolean bPermission;
        // Either root access or the intent-root device setting is enough for the permission check
        // to pass.
        if (RootService.getInstance().hasRootAccess() || DeviceInfoService.getDeviceConfig().system.isIntentRootEnabled) {
            // we have root access or intent root is enabled
            bPermission = true;
        } else {
            // no root access
            bPermission = false;
        }

        // All three conditions must hold before any check runs. If any one fails, only the else
        // branch below reacts.
        if (bNetwork && bPermission && UpdateService.isUpdateEnabled()) {
            mBus.post(new CheckYoutubeUpdateStartEvent());

            final RequestResult<UpdateInformation> result =
                    UpdateService.checkForUpdates(getContext(), PACKAGE_NAME, getTimeOut());
            final VolleyError error = result.error;

            if (error == null) {
                final UpdateInformation ui = result.data;

                PackageInfo packageInfo = DeviceInfoService.getAppInfo(getContext(), PACKAGE_NAME);
                // A missing package leaves the installed version at 0, so any positive remote
                // version counts as newer. For example, remote 1500 against installed 1400
                // updates, while 1400 against 1400 reports up to date.
                int installed = 0;
                if (packageInfo != null) {
                    installed = packageInfo.versionCode;
                }
                if (ui != null && ui.version > installed) {
                    Logger.d(TAG, "New youtube version available: v" + ui.version);

                    // This path is computed once and used by both install branches, so the
                    // download branch installs the file at this same location.
                    File apk = UpdateService.getUpdateLocalFile(getContext(), PACKAGE_NAME, ui);
                    mBus.post(new CheckYoutubeUpdateCompleteEvent(true));
                    mBus.post(new YoutubeUpdateDownloadStartEvent());

                    // maybe the apk is already downloaded
                    if (mFileSystemService.verifyChecksum(apk, ui.md5)) {
                        mBus.post(new YoutubeUpdateDownloadCompleteEvent());
                        mBus.post(new YoutubeUpdateStartInstallEvent());
                        Logger.d(TAG, "Installing local youtube update: " + apk.getAbsolutePath());
                        UpdateService.installApk(getContext(), apk);
                        mBus.post(new YoutubeUpdateInstalledEvent());
                    } else {
                        // remove old downloads and fetch the update
                        UpdateService.deleteDownloadedUpdates(getContext());
                        final HttpService.DownloadProgressListener dpl = new HttpService.DownloadProgressListener() {
                            // Progress is only posted when it rises, so repeated or falling values
                            // are dropped. For example, 10, 10, 8, 12 posts 10 and 12, and an
                            // initial 0 is never posted.
                            private int mOldProgress = 0;

                            public void onDownloadProgress(int progress) {
                                if (mOldProgress < progress) {
                                    mOldProgress = progress;
                                    Logger.d(TAG, "Youtube update download: " + progress);
                                    mBus.post(new YoutubeUpdateDownloadProgressEvent(progress));
                                }
                            }
                        };

                        // download file
                        final boolean bVerified = UpdateService.downloadUpdate(getContext(), mDeviceService.getDevice(), PACKAGE_NAME, ui, dpl);
                        // A false result only posts an error event and logs the source; no
                        // exception is added to the returned list.
                        if (bVerified) {
                            mBus.post(new YoutubeUpdateDownloadCompleteEvent());
                            mBus.post(new YoutubeUpdateStartInstallEvent());
                            Logger.d(TAG, "Installing downloaded youtube update: " + apk.getAbsolutePath());
                            UpdateService.installApk(getContext(), apk);
                            mBus.post(new YoutubeUpdateInstalledEvent());
                        } else {
                            mBus.post(new YoutubeUpdateDownloadErrorEvent());
                            Logger.d(TAG, "Could not download: " + ui.src);
                        }
                    }
                } else {
                    mBus.post(new CheckYoutubeUpdateCompleteEvent(false));
                    Logger.d(TAG, "Youtube-App is up to date");
                }
            } else {
                // Every check error is logged and posted.
                error.printStackTrace();

                Logger.d(TAG, "Check for youtube update has an error");
                mBus.post(new CheckYoutubeUpdateErrorEvent(error));
                // Only timeouts and missing connections become a NoInternetException; other Volley
                // errors are reported through the event alone.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    exceptions.add(new NoInternetException());
                }
            }
        } else {
            // Reaching this point with a network but without permission adds nothing and posts
            // nothing.
            if (!bNetwork)
                exceptions.add(new NoInternetException());

            // The skip event depends only on the update setting, so it is posted even when the
            // network is also missing.
            if (!UpdateService.isUpdateEnabled())
                mBus.post(new CheckYoutubeUpdateSkipEvent());
        }
        return exceptions;
    }
}
