package de.valdario.viewneo.player.listeners;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.cloud.DeviceAdvanced;
import de.valdario.viewneo.player.models.feed.RssFeed;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.services.DeviceService;
import de.valdario.viewneo.player.services.LocalStorageService;
import de.valdario.viewneo.player.services.RootService;

import java.util.ArrayList;

import net.hockeyapp.android.CrashManagerListener;

/**
 * Fills crash reports with device data, without the secret key, as the description and the
 * device's cloud id as the user id. Crashes are uploaded without asking.
 */
public class HockeyAppCrashManagerListener extends CrashManagerListener {

    private final Context mContext;
    private DeviceAdvanced mDeviceAdvanced;

    public HockeyAppCrashManagerListener(Context context) {
        mContext = context;
    }

    /**
     * Tries three sources in turn, each only if the previous one gave an empty result: the device
     * from DeviceService, the device JSON in local storage, and finally a device built from system
     * values. Each step catches its own exceptions, so a failure falls through to the next step.
     * The returned text is never empty.
     */
    @SuppressLint("HardwareIds")
    @Override
    public String getDescription() {
        String description = "";

        try {
            // The cached device is kept across calls and shared with getUserID.
            if (mDeviceAdvanced == null) {
                mDeviceAdvanced = (DeviceAdvanced) DeviceService.getInstance()
                        .getDevice();
            }

            description = getJsonFromDevice(DeviceService.updateDeviceInfo(mContext, mDeviceAdvanced));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (description == null || description.isEmpty()) {
            try {
                // A device cached by the first step is retried as it is. Only a missing device is
                // read from local storage.
                if (mDeviceAdvanced == null) {
                    LocalStorageService localStorageService = LocalStorageService.getInstance();
                    mDeviceAdvanced = new DeviceAdvanced().fromJSON(localStorageService.get("DeviceService.KEY_DEVICE", ""));
                }

                description = getJsonFromDevice(DeviceService.updateDeviceInfo(mContext, mDeviceAdvanced));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (description == null || description.isEmpty()) {
            try {
                PackageInfo packageInfo = DeviceInfoService.getAppInfo(mContext);

                // Replaces any cached device, so later calls start from these minimal values.
                mDeviceAdvanced = new DeviceAdvanced();
                mDeviceAdvanced.type = Device.TYPE_ANDROID;
                mDeviceAdvanced.sysOsName = "android";
                mDeviceAdvanced.isRooted = RootService.getInstance().hasRootAccess();
                // Uses a fixed version string when package info is unavailable.
                mDeviceAdvanced.sysAppVersion = (packageInfo != null) ? packageInfo.versionName : "2.0.0";
                mDeviceAdvanced.sysStorageTotal = DeviceInfoService.getTotalStorage();
                mDeviceAdvanced.sysStorageUsed = DeviceInfoService.getUsedStorage();
                mDeviceAdvanced.sysManufacturer = Build.MANUFACTURER;
                mDeviceAdvanced.sysModel = Build.MODEL;
                mDeviceAdvanced.sysOsVersion = Build.VERSION.RELEASE;
                mDeviceAdvanced.sysProduct = Build.PRODUCT;
                mDeviceAdvanced.sysSerial = Build.SERIAL;
                mDeviceAdvanced.sysUptime = DeviceInfoService.getUptime();

                description = getJsonFromDevice(mDeviceAdvanced);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (description == null || description.isEmpty()) {
            description = "Device data not found";
        }

        return description;
    }

    /**
     * Returns the device's cloud id, or a placeholder when there is no device or no id.
     */
    @Override
    public String getUserID() {
        String userId = "";

        try {
            if (mDeviceAdvanced == null) {
                mDeviceAdvanced = new DeviceAdvanced(DeviceService.getInstance().getDevice());
            }

            // The device's cloud id names it; its secret key stays out of the crash report.
            int deviceId = DeviceService.getInstance().getDevice().id;
            if (deviceId != 0) {
                userId = String.valueOf(deviceId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (userId == null || userId.isEmpty()) {
            userId = "No user id";
        }

        return userId;
    }

    @Override
    public boolean shouldAutoUploadCrashes() {
        return true;
    }

    /**
     * Clears the news feed, the playlist entries and the secret key so that they are left out of the
     * report. The passed device, which may be the cached one, is changed in place. A null device
     * yields an empty string.
     */
    private String getJsonFromDevice(DeviceAdvanced deviceAdvanced) {
        String description = "";
        if (deviceAdvanced != null) {
            if (deviceAdvanced.liveTicker != null) {
                deviceAdvanced.liveTicker.newsFeed = new RssFeed();
            }
            if (deviceAdvanced.playlist != null) {
                deviceAdvanced.playlist.playlistEntries = new ArrayList<>();
            }

            deviceAdvanced.secretKey = null;
            description = deviceAdvanced.toJSON();
        }

        return description;
    }
}
