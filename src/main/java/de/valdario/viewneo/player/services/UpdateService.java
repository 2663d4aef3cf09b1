/*
 * Asks a server whether a newer app build exists, downloads the APK into a local directory,
 * verifies its MD5, and installs a given APK file either through intent commands or through a root
 * pm install. checkForUpdates blocks the caller on a request future until an answer arrives or the
 * timeout passes. downloadUpdate builds the authenticated URL and the local file name. A stored
 * flag, on by default, says whether updates are enabled.
 */
package de.valdario.viewneo.player.services;

import android.content.Context;

import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.cloud.UpdateInformation;
import de.valdario.viewneo.player.services.http.RequestResult;
import de.valdario.viewneo.player.services.http.ViewneoRequestFuture;
import de.valdario.viewneo.player.services.shell.commands.IntentCommands;
import de.valdario.viewneo.player.services.volley.requests.UpdateRequest;
import de.valdario.viewneo.player.utilities.Logger;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Update Service
 * <p>
 * Handles updates of the application
 */
public class UpdateService {
    private static final String TAG = UpdateService.class.getSimpleName();

    private static final String KEY_APP_UPDATE_ENABLED = "KEY_APP_UPDATE_ENABLED";

    private UpdateService() {
        // Nothing to do here
    }
    
    public static RequestResult<UpdateInformation> checkForUpdates(Context context, int timeoutInSeconds) {
        // This form checks the app under the "standard" build flavor, whereas the packageName
        // overload sends a null flavor.
        return checkForUpdates(context, DeviceInfoService.getAppPackageName(context), "standard", timeoutInSeconds);
    }

    public static RequestResult<UpdateInformation> checkForUpdates(Context context, String packageName, int timeoutInSeconds) {
        return checkForUpdates(context, packageName, null, timeoutInSeconds);
    }

    public static RequestResult<UpdateInformation> checkForUpdates(Context context, String packageName, String buildFlavor, int timeoutInSeconds) {
        HttpService httpService = HttpService.getInstance();
        ViewneoRequestFuture<UpdateInformation> future = ViewneoRequestFuture.newFuture();
        UpdateRequest request = new UpdateRequest(httpService.loadBaseUrl(context), DeviceService.getInstance().getDevice(), packageName, buildFlavor, future, future);

        httpService.makeRequest(context, request);

        try {
            // Blocks the calling thread for up to timeoutInSeconds. A timeout or interruption is
            // only printed, and the result is built from whatever the future holds at that point.
            future.get(timeoutInSeconds, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new RequestResult<UpdateInformation>(future.getResult(), future.getViewneoException(), future.getVolleyError());
    }
    
    public static boolean downloadUpdate(Context context, Device device, UpdateInformation updateInformation, HttpService.DownloadProgressListener downloadProgressListener) {
        return downloadUpdate(context, device, DeviceInfoService.getAppPackageName(context), updateInformation, downloadProgressListener);
    }

    public static boolean downloadUpdate(Context context, Device device, String packageName, UpdateInformation updateInformation, HttpService.DownloadProgressListener downloadProgressListener) {
        String secretKeyPart;

        // Without a device, the download is requested with init=1 instead of the device secret
        // key.
        if (device != null) {
            secretKeyPart = "?secret_key=" + device.secretKey;
        } else {
            secretKeyPart = "?init=1";
        }

        // The query part is appended directly; for example, src ".../player42.apk" becomes
        // ".../player42.apk?init=1" when device is null.
        String updateSrcUrl = updateInformation.src + secretKeyPart;
        File updateFile = getUpdateLocalFile(context, packageName, updateInformation);

        boolean isDownloadSuccessful = HttpService.getInstance().downloadFile(updateSrcUrl, updateFile, downloadProgressListener);
        // The checksum is checked even after a failed download, and true is returned only when
        // both steps succeed.
        boolean isChecksumValid = FileSystemService.getInstance().verifyChecksum(updateFile, updateInformation.md5);

        return isDownloadSuccessful && isChecksumValid;
    }

    public static void stopDownload() {
        HttpService.getInstance().stopDownload();
    }

    public static File getUpdateLocalFile(Context context, UpdateInformation updateInformation) {
        return getUpdateLocalFile(context, DeviceInfoService.getAppPackageName(context), updateInformation);
    }

    public static File getUpdateLocalFile(Context context, String packageName, UpdateInformation updateInformation) {
        // The file name is the last dot-separated package segment plus the version: package
        // "a.b.player" with version "42" gives "player42.apk" in the APK directory. A name without
        // dots is used whole.
        String[] packageNameParts = packageName.split("\\.");
        String fileName = packageNameParts[packageNameParts.length - 1];

        return new File(FileSystemService.getInstance().getApkDir(context), fileName + updateInformation.version + ".apk");
    }

    public static void installApk(Context context, File file) {
        // The device config picks the installer; otherwise pm install -r, which replaces an
        // installed app, runs in a root shell.
        if (DeviceInfoService.getDeviceConfig().system.isIntentRootEnabled) {
            IntentCommands.installApk(context, file, false, null, null);
        } else {
            // The path is quoted because executeAsRoot feeds this text to a shell, where spaces or
            // special characters would split or change the command.
            ShellService.executeAsRoot("pm install -r " + quoteShellArgument(file.getAbsolutePath()));
        }
    }

    private static String quoteShellArgument(String argument) {
        // Wraps the argument in single quotes and turns each inner quote into '\'' (close, escaped
        // quote, reopen): /x/it's.apk becomes '/x/it'\''s.apk'.
        return "'" + argument.replace("'", "'\\''") + "'";
    }

    public static void deleteDownloadedUpdates(Context context) {
        final FileSystemService fileSystemService = FileSystemService.getInstance();
        final File downloadDir = fileSystemService.getApkDir(context);
        final File[] files = downloadDir.listFiles();

        // listFiles returns null when the directory is missing or unreadable, which this check
        // turns into a no-op.
        if (files != null && files.length > 0) {
            for (File file : files) {
                // Only files whose extension equals "apk" exactly are removed. A failed delete is
                // logged and the loop continues.
                if (FileSystemService.getFileExtension(file).equals("apk")) {
                    if (file.delete()) {
                        Logger.d(TAG, "File: \"" + file.getName() + "\" was deleted");
                    } else {
                        Logger.d(TAG, "File: \"" + file.getName() + "\" was NOT deleted");
                    }
                }
            }
        }
    }

    public static boolean isUpdateEnabled() {
        // Updates count as enabled until setUpdateEnabled stores false.
        return LocalStorageService.getInstance().get(KEY_APP_UPDATE_ENABLED, true);
    }

    public static void setUpdateEnabled(boolean isEnabled) {
        LocalStorageService.getInstance().put(KEY_APP_UPDATE_ENABLED, isEnabled);
    }
}
