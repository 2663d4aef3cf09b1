/*
 * Keeps the player's device record cached in memory and in local storage, sends registration, sync
 * and RSS requests to the CMS, and changes display rotation and audio volume. Every network call
 * goes through HttpService. The sync and RSS loaders wait on a ViewneoRequestFuture until the
 * response arrives or the timeout passes, then wrap the result, the app-level error and the Volley
 * error in a RequestResult. The device record lives in mDevice: getDevice fills it lazily from
 * storage, saveDevice replaces it and deleteAllData clears it. Rotation uses one of three
 * mechanisms chosen from DeviceConfig: the ro.sf.hwrotation build property with root, the
 * user_rotation system setting, or the activity's requested orientation. All three speak the same
 * device rotation index 0 to 3.
 */
package de.valdario.viewneo.player.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;

import de.valdario.viewneo.player.events.UiBus;
import de.valdario.viewneo.player.events.display.DisplayRotationChangedEvent;
import de.valdario.viewneo.player.events.display.DisplayRotationChangingEvent;
import de.valdario.viewneo.player.events.logging.SystemRebootEvent;
import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.cloud.DeviceAdvanced;
import de.valdario.viewneo.player.models.config.DeviceConfig;
import de.valdario.viewneo.player.models.feed.RssFeed;
import de.valdario.viewneo.player.models.network.NetworkSetting;
import de.valdario.viewneo.player.services.http.RequestResult;
import de.valdario.viewneo.player.services.http.ViewneoRequestFuture;
import de.valdario.viewneo.player.services.shell.commands.SystemCommands;
import de.valdario.viewneo.player.services.volley.requests.RegisterRequest;
import de.valdario.viewneo.player.services.volley.requests.RssRequest;
import de.valdario.viewneo.player.services.volley.requests.RssRequestToGoogle;
import de.valdario.viewneo.player.services.volley.requests.SmartSyncRequest;
import de.valdario.viewneo.player.services.volley.requests.SyncRequest;
import de.valdario.viewneo.player.services.volley.requests.UnregisterRequest;
import de.valdario.viewneo.player.services.volley.requests.ViewneoRequest;
import de.valdario.viewneo.player.utilities.DeveloperPreferences;
import de.valdario.viewneo.player.utilities.Logger;

import java.util.concurrent.TimeUnit;

/**
 * This service is a singleton
 * <p/>
 * It handles device information via an API connection to viewneoCMS
 */
public class DeviceService {
    private static final String TAG = DeviceService.class.getSimpleName();
    /**
     * Storage key under which saveDevice writes the device JSON and loadDevice reads it back.
     */
    public static final String KEY_DEVICE = "DeviceService.KEY_DEVICE";
    /**
     * Settings.System entry used by the settings-based rotation path; it holds the device rotation
     * index 0 to 3 directly, with no conversion to degrees.
     */
    public static final String SYSTEM_SETTINGS_ROTATION = "user_rotation";
    /**
     * Created lazily by getInstance; setInstance can replace it or reset it to null.
     */
    private static DeviceService sInstance;
    /**
     * In-memory copy of the device, null until saveDevice or a successful loadDevice, and reset by
     * deleteAllData. setDeviceVolume reads this field directly rather than through getDevice, so
     * it mutes when the device was never loaded.
     */
    private Device mDevice;

    private DeviceService() {
    }

    public static DeviceService getInstance() {
        if (sInstance == null) sInstance = new DeviceService();
        return sInstance;
    }

    public static void setInstance(DeviceService instance) {
        DeviceService.sInstance = instance;
    }

    /**
     * Register the device in viewneo CMS
     */
    public static void registerDevice(Context context, DeviceAdvanced device, Response.Listener<Device> listener, ViewneoRequest.ViewneoErrorListener errorListener) {
        HttpService httpService = HttpService.getInstance();
        // The base URL is looked up on every call, so a changed server address applies to the next
        // request; the result arrives asynchronously through listener or errorListener.
        String serverUrl = httpService.loadBaseUrl(context);

        RegisterRequest request = new RegisterRequest(serverUrl, device, listener, errorListener);
        httpService.makeRequest(context, request);
    }

    /**
     * Unregister the device in viewneo CMS
     */
    public static void unregisterDevice(Context context, Device device, Response.Listener<Device> listener, ViewneoRequest.ViewneoErrorListener errorListener) {
        HttpService httpService = HttpService.getInstance();
        // Same flow as registerDevice, only with an UnregisterRequest.
        String serverUrl = httpService.loadBaseUrl(context);

        UnregisterRequest request = new UnregisterRequest(serverUrl, device, listener, errorListener);
        httpService.makeRequest(context, request);
    }

    /**
     * Builds a copy of the given device filled with the current system, network and app information
     */
    @SuppressLint("HardwareIds")
    public static DeviceAdvanced updateDeviceInfo(Context context, Device rawDevice) {
        // Stays null when rawDevice is null, so callers must handle a null return.
        DeviceAdvanced device = null;

        if (rawDevice != null) {
            // All fields below are written to a DeviceAdvanced built from rawDevice.cloneObject(),
            // not to rawDevice itself.
            device = new DeviceAdvanced((Device) rawDevice.cloneObject());

            NetworkService networkService = NetworkService.getInstance(context);
            RootService rootService = RootService.getInstance();
            DeviceInfoService deviceInfoService = DeviceInfoService.getInstance(context);

            NetworkSetting networkSetting = networkService.getConnectionInfo();
            PackageInfo packageInfo = DeviceInfoService.getAppInfo(context);

            device.type = Device.TYPE_ANDROID;
            device.sysOsName = "android";
            device.isRooted = rootService.hasRootAccess();
            device.networkType = networkService.getDeviceNetworkType();
            device.networkMac = networkSetting.mac;
            device.networkSsid = networkSetting.ssid;
            device.networkSignalStrength = networkSetting.signalStrengthInPercent;
            device.networkIp = networkSetting.ip;
            device.networkDnsIp = networkSetting.dns1;
            device.networkGatewayIp = networkSetting.gateway;
            device.networkSubNetMask = networkSetting.getSubnetMask();
            device.sysAppCpuUsage = DeviceInfoService.getCpuUsage();
            device.sysAppRamUsage = DeviceInfoService.getRamUsage(context);
            // Falls back to the fixed version string when the app's package info cannot be read.
            device.sysAppVersion = packageInfo != null ? packageInfo.versionName : "2.0.0";
            device.sysDisplayHeight = deviceInfoService.getScreenHeight();
            device.sysDisplayWidth = deviceInfoService.getScreenWidth();
            device.sysStorageTotal = DeviceInfoService.getTotalStorage();
            device.sysStorageUsed = DeviceInfoService.getUsedStorage();
            device.sysManufacturer = Build.MANUFACTURER;
            device.sysModel = Build.MODEL;
            device.sysOsVersion = Build.VERSION.RELEASE;
            device.sysProduct = Build.PRODUCT;
            device.sysSerial = Build.SERIAL;
            device.sysUptime = DeviceInfoService.getUptime();
        }

        return device;
    }

    /**
     * Get the sync response to check if an update is needed
     */
    public static RequestResult<Device> loadSyncData(Context context, DeviceAdvanced deviceAdvanced, int timeoutSeconds) {
        Logger.d(TAG, "loadSyncData");

        HttpService httpService = HttpService.getInstance();
        String serverUrl = httpService.loadBaseUrl(context);

        // The request is built from a clone of the given device rather than the caller's object.
        DeviceAdvanced intermediateDevice = (DeviceAdvanced) deviceAdvanced.cloneObject();

        ViewneoRequestFuture<Device> future = ViewneoRequestFuture.newFuture();

        ViewneoRequest<Device> request;

        // SmartSyncRequest is chosen when the device already carries a current version or smart
        // playback is switched on in developer preferences; otherwise a full SyncRequest is sent.
        if(intermediateDevice.hasCurrentVersion() || DeveloperPreferences.getInstance().isSmartPlaybackEnabled()){
            // The future serves as both the success listener and the error listener, so either
            // outcome completes it.
            request = new SmartSyncRequest(serverUrl, intermediateDevice, future, future);
        }
        else{
            request = new SyncRequest(serverUrl, intermediateDevice, future, future);
        }

        // Volley's per-attempt timeout is set to timeoutSeconds in milliseconds, e.g. 30 becomes
        // 30000 ms, with Volley's default retry count and backoff multiplier. The wait below is
        // also capped at timeoutSeconds, so a retry may still be running when the wait gives up.
        request.setRetryPolicy(new DefaultRetryPolicy((timeoutSeconds * 1000), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        httpService.makeRequest(context, request);

        try {
            // Blocks the calling thread until the request completes or timeoutSeconds pass. A
            // timeout, an interrupt or a failed request is only printed, and the result is read
            // from the future either way.
            future.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Whatever the future recorded is returned, so callers must inspect the RequestResult
        // instead of expecting an exception.
        return new RequestResult<>(future.getResult(), future.getViewneoException(), future.getVolleyError());
    }

    /**
     * Loads the RSS feed of the device, following a single 301/302/303 redirect
     */
    public static RequestResult<RssFeed> loadRssData(Context context, Device device, int timeoutSeconds) {
        Logger.d(TAG, "loadRssData");
        ViewneoRequestFuture<RssFeed> future = ViewneoRequestFuture.newFuture();

        // The first attempt uses the URL that RssRequest derives from the device.
        RssRequest request = new RssRequest(device, future, future);
        HttpService.getInstance().makeRequest(context, request);

        try {
            future.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();

            // A redirect is only handled when the failure carries an HTTP response, because only
            // then is a status code available.
            if (future.getVolleyError() != null && future.getVolleyError().networkResponse != null) {
                int statusCode = future.getVolleyError().networkResponse.statusCode;

                // Only 301, 302 and 303 are followed, and only one hop: if the second request
                // fails too, its error is what gets returned.
                if (statusCode == 301 || statusCode == 302 || statusCode == 303) {
                    // If the Location header is absent, Map.get yields null and that null is still
                    // passed to the new request.
                    String redirectLocation = future.getVolleyError().networkResponse.headers.get("Location");
                    Logger.d(TAG, "Redirect location: " + redirectLocation);

                    // A fresh future replaces the first one, so the returned result describes only
                    // the redirected request.
                    future = ViewneoRequestFuture.newFuture();
                    request = new RssRequest(redirectLocation, device, future, future);
                    HttpService.getInstance().makeRequest(context, request);

                    try {
                        future.get(timeoutSeconds, TimeUnit.SECONDS);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }

        return new RequestResult<>(future.getResult(), future.getViewneoException(), future.getVolleyError());
    }

    /**
     * Same blocking pattern as loadRssData but with RssRequestToGoogle, and without any redirect
     * handling: a failure is only printed and returned in the RequestResult.
     */
    public static RequestResult<RssFeed> loadRssDataWithGoogle(Context context, Device device, int timeoutSeconds) {
        Logger.d(TAG, "loadRssDataWithGoogle");
        ViewneoRequestFuture<RssFeed> future = ViewneoRequestFuture.newFuture();

        RssRequestToGoogle request = new RssRequestToGoogle(device, future, future);
        HttpService.getInstance().makeRequest(context, request);

        try {
            future.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new RequestResult<>(future.getResult(), future.getViewneoException(), future.getVolleyError());
    }

    /**
     * Loads the stored device
     */
    private Device loadDevice() {
        // The empty default means nothing is stored; in that case mDevice is returned unchanged,
        // which is null when called from getDevice.
        String savedDevice = LocalStorageService.getInstance().get(KEY_DEVICE, "");

        if (!savedDevice.isEmpty())
            mDevice = new Device().fromJSON(savedDevice);

        return mDevice;
    }

    /**
     * Caches and stores the given device
     */
    public void saveDevice(Device device) {
        // A null device is ignored, so both the cache and the stored copy keep their previous
        // value.
        if (device != null) {
            mDevice = device;
            LocalStorageService.getInstance().putCustom(KEY_DEVICE, device.toJSON());
        }
    }

    /**
     * Returns the cached device settings
     *
     * @return device settings
     */
    public Device getDevice() {
        // Storage is read only while the cache is empty; if nothing is stored, every call reads
        // storage again and returns null.
        return mDevice != null ? mDevice : loadDevice();
    }

    /**
     * Posts a changing event, applies at most one rotation mechanism, then posts a changed event.
     * The mechanisms are tried in order: build property when native rotation is allowed and root
     * is available, then the system setting, then the activity's requested orientation.
     */
    public void rotateSystem(Activity activity, int deviceRotation, boolean shouldReboot) {
        boolean hasRotationBeforeChanged = false;
        DeviceConfig config = DeviceInfoService.getDeviceConfig();

        if (config.display.rotationIsAllowed) {
            UiBus.getInstance().post(new DisplayRotationChangingEvent(deviceRotation));

            if (config.display.rotationIsNativeAllowed && RootService.getInstance().hasRootAccess()) {
                hasRotationBeforeChanged = rotateSystemWithRoot(config, deviceRotation, shouldReboot);
            } else if (config.display.rotationShouldSetInSetting) {
                rotateSystemOverSystemSettings(activity, deviceRotation);
            } else if (config.display.rotationIsAllowed) {
                rotateSystemWithoutRoot(activity, deviceRotation);
            }
        }

        // Posted even when rotation is not allowed. The flag is true only when the root path
        // actually wrote a new build property value.
        UiBus.getInstance().post(new DisplayRotationChangedEvent(hasRotationBeforeChanged));
    }

    /**
     * Compares the activity's currently requested orientation with the one mapped from the index,
     * e.g. index 1 maps to portrait, and requests a new one only if they differ. An index outside
     * 0 to 3 maps to landscape but matches no case below, so nothing is set.
     */
    private void rotateSystemWithoutRoot(Activity activity, int newRotation) {
        int systemOrientationCache = getSystemOrientation(activity);
        boolean orientationWasChanged = (systemOrientationCache != systemOrientationFor(newRotation));

        if (orientationWasChanged) {
            switch (newRotation) {
                case 0:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case 1:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case 2:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                case 3:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void rotateSystemOverSystemSettings(Context context, int newRotation) {
        boolean orientationWasChanged = false;

        // A missing setting reads as 0.
        int content = Settings.System.getInt(context.getContentResolver(), SYSTEM_SETTINGS_ROTATION, 0);

        if (content != newRotation) {
            orientationWasChanged = true;
        }

        if (orientationWasChanged) {
            // Written only when the stored value differs from the requested index. Writing
            // Settings.System requires the app to be allowed to modify system settings.
            Settings.System.putInt(context.getContentResolver(), SYSTEM_SETTINGS_ROTATION, newRotation);
        }
    }

    private boolean rotateSystemWithRoot(DeviceConfig config, int newRotation, boolean shouldReboot) {
        BuildPropService buildPropService = BuildPropService.getInstance();
        // Null when the property is absent, in which case nothing is changed and false is
        // returned.
        String systemRotationCache = buildPropService.getString("ro.sf.hwrotation");
        String newSystemRotation = systemRotationFor(newRotation, config.display.rotationDefaultNativeValue);
        // The current value is compared as a string with the mapped one, e.g. index 1 with default
        // 0 needs exactly "90".
        boolean orientationWasChanged = (systemRotationCache != null && !isSystemRotationEqualTo(newRotation, config.display.rotationDefaultNativeValue));

        // Native rotation is checked again here although rotateSystem only calls this method when
        // it is allowed.
        if (orientationWasChanged && config.display.rotationIsNativeAllowed) {
            SystemRebootEvent rotationEvent = new SystemRebootEvent("Rotation: " + newSystemRotation + " (" + systemRotationCache + ")");

            UiBus.getInstance().post(rotationEvent);
            buildPropService.setString("ro.sf.hwrotation", newSystemRotation);
            // The change is written and saved before any reboot; with shouldReboot false no reboot
            // is triggered here.
            buildPropService.save();

            if(shouldReboot) {
                SystemCommands.reboot();
            }
        }

        return orientationWasChanged;
    }

    /**
     * Maps device index to degrees. With default 0: 0, 1, 2, 3 become "0", "90", "180", "270".
     * Otherwise 360 - (index + 1) * 90: 0 becomes "270", 1 "180", 2 "90", 3 "0".
     */
    private String systemRotationFor(int deviceRotation, int defaultNativeValue) {
        String systemRotation;

        if (defaultNativeValue == 0) {
            systemRotation = String.valueOf(deviceRotation * 90);
        } else {
            systemRotation = String.valueOf(360 - ((deviceRotation + 1) * 90));
        }

        Logger.d(TAG, "System rotation: " + systemRotation);

        return systemRotation;
    }

    /**
     * Inverse of systemRotationFor. With default 0, "270" / 90 gives 3; otherwise (360 - 270) / 90
     * - 1 gives 0. A null value returns 0 with no conversion. An unparsable value leaves 0 before
     * conversion, giving 0 with default 0 or 3 otherwise, and values that are not multiples of 90
     * are truncated by integer division.
     */
    private int deviceRotationFor(String systemRotation, int defaultNativeValue) {
        int deviceRotation = 0;

        if (systemRotation != null) {
            try {
                deviceRotation = Integer.parseInt(systemRotation);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (defaultNativeValue == 0) {
                deviceRotation = deviceRotation / 90;
            } else {
                deviceRotation = (360 - deviceRotation) / 90 - 1;
            }
        }

        Logger.d(TAG, "Device rotation: " + deviceRotation);
        return deviceRotation;
    }

    public boolean isSystemRotationEqualTo(int newRotation, int defaultNativeValue) {
        BuildPropService buildPropService = BuildPropService.getInstance();
        String systemRotationCache = buildPropService.getString("ro.sf.hwrotation");
        String newSystemRotation = systemRotationFor(newRotation, defaultNativeValue);

        // Exact string comparison, so false when the property is missing or written in another
        // form than the mapped degrees.
        return (systemRotationCache != null && systemRotationCache.equals(newSystemRotation));
    }


    /**
     * Reads the rotation back as a device index using the same config priority as rotateSystem.
     * The build property branch is chosen from config alone, without the root check that
     * rotateSystem applies.
     */
    public int getCurrentSystemRotation(Activity activity, DeviceConfig config) {
        int systemRotation;

        if (config.display.rotationIsNativeAllowed) {
            BuildPropService buildPropService = BuildPropService.getInstance();
            String sysRotation = buildPropService.getString("ro.sf.hwrotation");
            systemRotation = deviceRotationFor(sysRotation, config.display.rotationDefaultNativeValue);
        } else if (config.display.rotationShouldSetInSetting) {
            systemRotation = Settings.System.getInt(activity.getContentResolver(), SYSTEM_SETTINGS_ROTATION, 0);
        } else {
            int systemOrientation = getSystemOrientation(activity);
            systemRotation = deviceOrientationFor(systemOrientation);
        }

        return systemRotation;
    }

    private int getSystemOrientation(Activity activity) {
        // Returns the orientation the activity requested, not the screen's actual rotation.
        return activity.getRequestedOrientation();
    }

    private int deviceOrientationFor(int systemOrientation) {
        // SCREEN_ORIENTATION_LANDSCAPE is 0, which doubles as device index 0, so any unmatched
        // value, such as an unspecified orientation, yields index 0.
        int deviceOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

        switch (systemOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                deviceOrientation = 1;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                deviceOrientation = 2;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                deviceOrientation = 3;
                break;
        }

        return deviceOrientation;
    }

    private int systemOrientationFor(int deviceRotation) {
        // Any index other than 1 to 3 falls back to landscape.
        int systemOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

        switch (deviceRotation) {
            case 1:
                systemOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case 2:
                systemOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case 3:
                systemOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
        }

        return systemOrientation;
    }

    /**
     * Sets the music stream volume to the device volume, or mutes it if no sound is played
     */
    public void setDeviceVolume(Context context, boolean playSound) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {
            int systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Integer scaling from a 0 to 100 percentage, multiplied before dividing to keep
            // precision: a maximum of 15 at volume 60 gives 15 * 60 / 100 = 9. Without a cached
            // device or with playSound false the target is 0.
            int newVolume = (mDevice != null && playSound) ? audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * mDevice.volume / 100 : 0;

            // Set only when it differs, and with a flag that suppresses the feedback sound of the
            // change.
            if (systemVolume != newVolume)
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    /**
     * Deletes all stored data and files, keeping the current network settings
     */
    public void deleteAllData(Context context) {
        NetworkService networkService = NetworkService.getInstance(context);
        LocalStorageService localStorageService = LocalStorageService.getInstance();
        FileSystemService fileSystemService = FileSystemService.getInstance();

        // Network settings are captured before the storage and file wipe and reapplied after it,
        // so the deleting steps must stay between these two calls.
        networkService.saveCurrentNetworkSettings();
        localStorageService.deleteAllData();
        fileSystemService.deleteRecursive(FileSystemService.getFilesDir(context));
        fileSystemService.deleteAllDirectoryFiles(FileSystemService.getPrivateDir(context));
        networkService.applySavedNetworkSettings();

        // Clearing the cache makes the next getDevice go back to storage.
        mDevice = null;
    }
}
