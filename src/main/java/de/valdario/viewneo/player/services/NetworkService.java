/*
 * Keeps one shared instance that forwards Android connectivity, Wi-Fi scan and Wi-Fi state
 * broadcasts to app listeners, and stores the preferred connection in local storage so it can be
 * restored later. Each of the three listener lists is created on first use; adding the first
 * listener registers the matching broadcast receiver, and removing the last one unregisters it.
 * onReceive tells the three receivers apart by identity and fans each event out to its own list.
 * connectToNetwork reads the saved connection type and settings, picks a Wi-Fi, Ethernet or
 * fallback reconnect, and posts a reconnection event. Internet checks send a ping request and
 * block the calling thread until it answers or times out.
 */
package de.valdario.viewneo.player.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.broadcastReceiver.ObservableBroadcastReceiver;
import de.valdario.viewneo.player.events.UiBus;
import de.valdario.viewneo.player.events.logging.NetworkReconnectionEvent;
import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.network.NetworkSetting;
import de.valdario.viewneo.player.services.http.RequestResult;
import de.valdario.viewneo.player.services.http.ViewneoRequestFuture;
import de.valdario.viewneo.player.services.network.EthernetConfigurationManager;
import de.valdario.viewneo.player.services.network.EthernetStateListener;
import de.valdario.viewneo.player.services.network.WiFiConfigurationManager;
import de.valdario.viewneo.player.services.network.WifiApManager;
import de.valdario.viewneo.player.services.shell.commands.NetworkCommands;
import de.valdario.viewneo.player.services.volley.requests.PingRequest;
import de.valdario.viewneo.player.utilities.Logger;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Service to handle network configuration and access to them. This service is used to get access to the current connection
 * details. Also this service is used to save the desired network connection and to reconnect if connection was lost.
 */
public class NetworkService implements ObservableBroadcastReceiver.ReceiveListener, EthernetStateListener {

    private static final String TAG = NetworkService.class.getSimpleName();

    /**
     * Storage key for the ConnectivityManager type constant of the last connection; reads return
     * -1 when nothing was stored.
     */
    private static final String KEY_LAST_NETWORK_CONNECTION = "KEY_LAST_NETWORK_CONNECTION";
    private static final String KEY_LAST_NETWORK_ID = "KEY_LAST_NETWORK_ID"; //  key to save the networkId of the desired network connection
    private static final String KEY_NETWORK_SETTINGS = "KEY_NETWORK_SETTINGS";  //  key to save the network settings of the actual configured network

    /**
     * The singleton keeps the system services it got from the first Context passed to getInstance
     * for as long as the instance lives.
     */
    @SuppressLint("StaticFieldLeak")
    private static NetworkService sInstance;
    private final ConnectivityManager mConnectivityManager;
    private final ObservableBroadcastReceiver mScanResultAvailableReceiver;
    private final ObservableBroadcastReceiver mConnectivityReceiver;
    private final EthernetConfigurationManager mEthernetConfigurationManager;

    private final ObservableBroadcastReceiver mWifiStateChangedReceiver;
    private final WiFiConfigurationManager mWiFiConfigurationManager;
    /**
     * Each listener list stays null until its first add, so every reader checks for null first.
     */
    private ArrayList<WifiNetworkListener> mWifiNetworkListeners;
    private ArrayList<NetworkStateChangedListener> mNetworkStateChangedListeners;
    private ArrayList<WifiStateChangedListener> mWifiStateChangedListeners;
    /**
     * Generated once by getHotSpotName and then reused, so the same name is returned for the life
     * of this instance.
     */
    private String mHotSpotName;
    /**
     * Raw JSON snapshot taken by saveCurrentNetworkSettings and written back by
     * applySavedNetworkSettings; null until a snapshot is taken.
     */
    private String mSavedNetworkSettings;

    /**
     * On the very first run no type is stored yet, so the current active type is saved; if no
     * network is active that is -1 again, and the next construction tries once more.
     */
    private NetworkService(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mScanResultAvailableReceiver = new ObservableBroadcastReceiver();
        mConnectivityReceiver = new ObservableBroadcastReceiver();
        mWifiStateChangedReceiver = new ObservableBroadcastReceiver();
        mEthernetConfigurationManager = DeviceInfoService.getDeviceConfig().getEthernetManager(context);
        mWiFiConfigurationManager = WiFiConfigurationManager.getInstance(context);

        if (getLastNetworkConnectionType() == -1) {
            saveLastNetworkConnectionType(getNetworkType());
        }
    }

    /**
     * Later calls return the existing instance and ignore the Context they pass.
     */
    public static NetworkService getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NetworkService(context);
        }

        return sInstance;
    }

    /**
     * Replaces the shared instance; passing null makes the next getInstance build a new one from
     * its Context.
     */
    public static void setInstance(NetworkService instance) {
        sInstance = instance;
    }

    /**
     * Location permission is checked at runtime only above API 22; on older versions permissions
     * are granted at install, so the method returns true.
     */
    public static boolean hasAccessCoarseLocationPermission(Context context) {
        boolean hasPermission = true;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            hasPermission = context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        return hasPermission;
    }

    /**
     * Get the type of the last network connection, or -1 if none was saved.
     */
    private static int getLastNetworkConnectionType() {
        return LocalStorageService.getInstance().get(KEY_LAST_NETWORK_CONNECTION, -1);
    }

    public static void saveLastNetworkConnectionType(int networkType) {
        LocalStorageService.getInstance().put(KEY_LAST_NETWORK_CONNECTION, networkType);
    }

    /**
     * Get the networkId of the last desired connection.
     *
     * @return   -1, or the id
     *           Returns -1 by default.
     */
    public static int getLastNetworkId() {
        return LocalStorageService.getInstance().get(KEY_LAST_NETWORK_ID, -1);
    }

    /**
     * Save the given Id of the desired and newly created connection.
     *
     * @param networkId              Id of the desired connection
     */
    public static void saveLastNetworkId(int networkId) {
        LocalStorageService.getInstance().put(KEY_LAST_NETWORK_ID, networkId);
    }

    /**
     * After deletion getSavedNetworkSettings reads the empty default string instead of stored
     * JSON.
     */
    public static void deleteNetworkSettings() {
        LocalStorageService.getInstance().deleteValue(KEY_NETWORK_SETTINGS);
    }

    public static void startMobileHotspot(Context context, String ssid) {
        WifiApManager.startMobileHotspot(context, ssid);
    }

    public static void stopMobileHotspot(Context context) {
        WifiApManager.stopMobileHotspot(context);
    }

    /***
     * Add a listener, which will listen for the result of {@link #startScanningForWifiNetworks(Context)}
     *
     * @param context                   Context
     * @param wifiNetworkListener       Listener
     */
    public void addWifiNetworkListener(Context context, WifiNetworkListener wifiNetworkListener) {
        if (mWifiNetworkListeners == null) {
            mWifiNetworkListeners = new ArrayList<>();
        }

        // Duplicate listeners are ignored, and scanning starts only when the list goes from empty
        // to one entry, so the receiver is registered once.
        if (!mWifiNetworkListeners.contains(wifiNetworkListener)) {
            mWifiNetworkListeners.add(wifiNetworkListener);

            if (mWifiNetworkListeners.size() == 1) {
                startScanningForWifiNetworks(context);
            }
        }
    }

    public void removeWifiNetworkListener(Context context, WifiNetworkListener wifiNetworkListener) {
        if (mWifiNetworkListeners != null) {
            // Removing a listener that was never added changes nothing, but if the list is empty
            // the stop still runs; any resulting unregister error is swallowed there.
            mWifiNetworkListeners.remove(wifiNetworkListener);

            if (mWifiNetworkListeners.size() == 0) {
                stopScanningForWifiNetworks(context);
            }
        }
    }

    /**
     * Start scanning for Wifi networks. There is no guarantee that the scanning will really start. But if the scanning process
     * is finished, then the mScanResultAvailableReceiver will notify all listeners.
     *
     */
    private void startScanningForWifiNetworks(Context context) {
        // The listener is attached before the receiver is registered so no result broadcast
        // arrives without a handler.
        mScanResultAvailableReceiver.addReceiveListener(this);
        context.registerReceiver(mScanResultAvailableReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        mWiFiConfigurationManager.startScan();
    }

    /**
     * Stop listening for Wifi scan results.
     *
     * @param context  Context
     */
    private void stopScanningForWifiNetworks(Context context) {

            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; it is ignored so repeated stops are harmless.
            try {
				mScanResultAvailableReceiver.removeReceiveListener(this);
                context.unregisterReceiver(mScanResultAvailableReceiver);
			} catch (IllegalArgumentException e) {
			}
    }

    public void addNetworkStateChangedListener(Context context, NetworkStateChangedListener listener) {
        if (mNetworkStateChangedListeners == null) {
            mNetworkStateChangedListeners = new ArrayList<>();
        }

        if (!mNetworkStateChangedListeners.contains(listener)) {
            mNetworkStateChangedListeners.add(listener);

            if (mNetworkStateChangedListeners.size() == 1) {
                startListeningForNetworkStateChange(context);
            }
        }
    }

    public void removeNetworkStateChangedListener(Context context, NetworkStateChangedListener listener) {
        if (mNetworkStateChangedListeners != null) {
            mNetworkStateChangedListeners.remove(listener);
            if (mNetworkStateChangedListeners.size() == 0) {
                stopListenToNetworkStateChange(context);
            }
        }
    }

    /**
     * Start listening for network state changes.
     *
     * @param context  Context
     */
    private void startListeningForNetworkStateChange(Context context) {
        try {
            // The Ethernet listener is set along with the connectivity receiver, but this class's
            // Ethernet callbacks take no action, so listeners hear only CONNECTIVITY_ACTION
            // broadcasts.
            mEthernetConfigurationManager.setEthernetStateListener(this);
            mConnectivityReceiver.addReceiveListener(this);
            context.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Stop listening for network state changes.
     *
     * @param context  Context
     */
    private void stopListenToNetworkStateChange(Context context) {

        try {
            // Torn down in the reverse order of the start method; an unregister failure is only
            // printed.
            mEthernetConfigurationManager.removeEthernetStateListener();
            mConnectivityReceiver.removeReceiveListener(this);
            context.unregisterReceiver(mConnectivityReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void addWifiStateChangedListener(Context context, WifiStateChangedListener listener) {
        if (mWifiStateChangedListeners == null) {
            mWifiStateChangedListeners = new ArrayList<>();
        }

        if (!mWifiStateChangedListeners.contains(listener)) {
            mWifiStateChangedListeners.add(listener);

            if (mWifiStateChangedListeners.size() == 1) {
                startListeningForWifiStateChange(context);
            }
        }
    }

    public void removeWifiStateChangedListener(Context context, WifiStateChangedListener listener) {
        if (mWifiStateChangedListeners != null) {
            mWifiStateChangedListeners.remove(listener);

            if (mWifiStateChangedListeners.size() == 0) {
                stopListeningForWifiStateChange(context);
            }
        }
    }

    /**
     * Start listening for Wifi state changes.
     *
     * @param context  Context
     */
    private void startListeningForWifiStateChange(Context context) {
        try {
            // Same pattern as the other receivers: attach the listener first, then register for
            // WIFI_STATE_CHANGED_ACTION.
            mWifiStateChangedReceiver.addReceiveListener(this);
            context.registerReceiver(mWifiStateChangedReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Stop listening for Wifi state changes.
     *
     * @param context  Context
     */
    private void stopListeningForWifiStateChange(Context context) {
        try {
            mWifiStateChangedReceiver.removeReceiveListener(this);
            context.unregisterReceiver(mWifiStateChangedReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, ObservableBroadcastReceiver source, Intent intent) {
        // All three receivers call back into this one method, so the source is matched by
        // reference to decide which listener list gets notified.
        if (source == mScanResultAvailableReceiver) {
            notifyScanResultsAvailable(context);
        } else if (source == mConnectivityReceiver) {
            notifyNetworkChange();
        } else if (source == mWifiStateChangedReceiver) {
            notifyWifiStateChange(intent);
        }
    }

    /**
     * Filter all networks and notify all listeners  {@link WifiNetworkListener} with the result.
     *
     * @param context          Context
     */
    private void notifyScanResultsAvailable(Context context) {

        // Nothing is read from the scanner unless some scan listener was added at least once.
        if (mWifiNetworkListeners != null) {
            // A null scan result list still leads to a notification, with an empty list.
            ArrayList<ScanResult> scanResults = mWiFiConfigurationManager.getScanResults(context);
            ArrayList<NetworkSetting> networkSettings = new ArrayList<>();

            if (scanResults != null) {
                for (ScanResult scanResult : scanResults) {
                    NetworkSetting networkSetting = new NetworkSetting().fromScanResult(scanResult);
                    boolean add = true;

                    // Keeps one entry per SSID, the strongest. For example, results A at 40%, A at
                    // 70% and B give [A 40%], then A at 70% replaces index 0, then B is appended:
                    // [A 70%, B].
                    for (int i = 0; i < networkSettings.size(); i++) {
                        NetworkSetting setting = networkSettings.get(i);
                        if (networkSetting.ssid.equals(setting.ssid)) {
                            add = false;
                            if (networkSetting.signalStrengthInPercent > setting.signalStrengthInPercent) {
                                networkSettings.set(i, networkSetting);
                                break;
                            }
                        }
                    }

                    if (add) {
                        // Hidden networks get a placeholder name only after the SSID comparison,
                        // so a second empty SSID does not match the placeholder and each hidden
                        // network stays its own entry.
                        if (networkSetting.ssid.isEmpty()) {
                            networkSetting.ssid = context.getString(R.string.setup_network_wifi_no_ssid);
                        }
                        networkSettings.add(networkSetting);
                    }
                }
            }

            // Every non-null listener gets the same list object.
            for (WifiNetworkListener wifiNetworkListener : mWifiNetworkListeners) {
                if (wifiNetworkListener != null) {
                    wifiNetworkListener.onNewWifiNetworksAvailable(networkSettings);
                }
            }
        }
    }

    private void notifyNetworkChange() {
        if (mNetworkStateChangedListeners != null) {
            // getActiveNetworkInfo returns null when no network is active, and listeners receive
            // that null unchanged.
            NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();

            for (NetworkStateChangedListener networkStateChangedListener : mNetworkStateChangedListeners) {
                if (networkStateChangedListener != null) {
                    networkStateChangedListener.onNetworkStateChanged(networkInfo);
                }
            }
        }
    }

    @Override
    public void onEthernetStateChanged(int state) {

    }

    @Override
    public void onInterfaceStateChanged(boolean interfaceUp) {
    }

    // Maps the Android connection type to the app's own connection type codes
    int getDeviceNetworkType() {
        // Returns -1 when no network is active or when the type is none of the four mapped below.
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        int type = -1;

        if (networkInfo != null) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE:
                    type = Device.NETWORK_MOBILE;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    type = Device.NETWORK_WIFI;
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    type = Device.NETWORK_LAN;
                    break;
                case ConnectivityManager.TYPE_WIMAX:
                    type = Device.NETWORK_WIMAX;
                    break;
            }
        }

        return type;
    }

    /**
     * Returns the raw ConnectivityManager type, unlike getDeviceNetworkType, which maps to Device
     * codes.
     */
    public int getNetworkType() {
        int type = -1;

        try {
            // With no active network, networkInfo is null and getType throws; the catch turns that
            // into the -1 default.
            NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
            type = networkInfo.getType();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return type;
    }

    /**
     * -1 when the Wi-Fi manager has no connection info.
     */
    public int getConnectedNetworkId() {
        WifiInfo info = mWiFiConfigurationManager.getConnectionInfo();
        return info != null ? info.getNetworkId() : -1;
    }

    /**
     * Chooses how to reconnect from the stored connection type. For example, a stored TYPE_WIFI
     * with saved Wi-Fi settings and an existing configuration only calls reconnect and posts an
     * event whose flag is true.
     */
    public void connectToNetwork() {
        Logger.d(TAG, "connectToNetwork");

        NetworkReconnectionEvent networkReconnectionEvent;
        final NetworkSetting networkSettings = getSavedNetworkSettings();
        final int lastConnectionType = getLastNetworkConnectionType();

        switch (lastConnectionType) {
            case ConnectivityManager.TYPE_WIFI:
                // Without saved settings, or with settings for another type, only a plain
                // reconnect is possible, and the event flag is false.
                if (networkSettings == null || networkSettings.networkType != lastConnectionType) {
                    networkReconnectionEvent = new NetworkReconnectionEvent(ConnectivityManager.TYPE_WIFI, false);
                    mWiFiConfigurationManager.reconnect();
                } else {
                    networkReconnectionEvent = new NetworkReconnectionEvent(ConnectivityManager.TYPE_WIFI, true);
                    WifiConfiguration configuration = mWiFiConfigurationManager.getConfiguration(networkSettings);

                    // If the system already holds a configuration for the saved network,
                    // reconnecting is enough; otherwise Wi-Fi is switched on and the saved
                    // settings are handed over to be applied.
                    if (configuration != null) {
                        mWiFiConfigurationManager.reconnect();
                    } else {
                        mWiFiConfigurationManager.enableWifi();
                        connectToWifiNetwork(networkSettings);
                    }
                }
                break;
            case ConnectivityManager.TYPE_ETHERNET:
                // For Ethernet the reconnect is the same either way; the flag only records whether
                // the saved settings match the stored type.
                boolean hasSameConnectionSettings = networkSettings != null && networkSettings.networkType == lastConnectionType;

                networkReconnectionEvent = new NetworkReconnectionEvent(ConnectivityManager.TYPE_ETHERNET, hasSameConnectionSettings);
                connectToEthernetNetwork();
                break;

            default:
                // Reached for -1 or any type other than Wi-Fi and Ethernet. Devices that allow
                // concurrent connections reconnect both interfaces; otherwise Ethernet is
                // preferred when present, then Wi-Fi.
                if (DeviceInfoService.getDeviceConfig().network.hasConcurrentConnections) {
                    networkReconnectionEvent = new NetworkReconnectionEvent(-1, false);
                    mEthernetConfigurationManager.reconnect();
                    mWiFiConfigurationManager.reconnect();
                } else if (NetworkCommands.isEthernetAvailable()) {
                    networkReconnectionEvent = new NetworkReconnectionEvent(ConnectivityManager.TYPE_ETHERNET, false);
                    connectToEthernetNetwork();
                } else {
                    networkReconnectionEvent = new NetworkReconnectionEvent(ConnectivityManager.TYPE_WIFI, false);
                    mWiFiConfigurationManager.reconnect();
                }
                break;
        }

        // Each branch above assigns the event, so exactly one event is posted per call.
        UiBus.getInstance().post(networkReconnectionEvent);
    }

    public void reconnectWifi() {
        mWiFiConfigurationManager.reconnect();
    }

    /**
     * The network id is refreshed from the Wi-Fi configuration before saving; the lookup also runs
     * for Ethernet settings, and -1 is stored when nothing matches.
     */
    public void saveNetworkSettings(NetworkSetting networkSettings) {
        if (networkSettings != null) {
            WifiConfiguration configuration = mWiFiConfigurationManager.getConfiguration(networkSettings);
            networkSettings.networkId = configuration != null ? configuration.networkId : -1;
            LocalStorageService.getInstance().put(KEY_NETWORK_SETTINGS, networkSettings.toJSON());
        }
    }

    private NetworkSetting getSavedNetworkSettings() {
        NetworkSetting setting = null;

        try {
            // The empty default is passed to fromJSON when nothing is stored; any exception during
            // parsing or lookup is printed and the last value assigned to setting is returned,
            // possibly null.
            String settingsJSON = LocalStorageService.getInstance().get(KEY_NETWORK_SETTINGS, "");
            setting = new NetworkSetting().fromJSON(settingsJSON);

            // Wi-Fi settings saved without a known id get one looked up and saved again; if none
            // is found, -1 is stored and the lookup repeats on the next read.
            if (setting != null && setting.networkType == ConnectivityManager.TYPE_WIFI && setting.networkId < 0) {
                WifiConfiguration configuration = mWiFiConfigurationManager.getConfiguration(setting);
                setting.networkId = configuration != null ? configuration.networkId : -1;
                saveNetworkSettings(setting);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return setting;
    }

    private void notifyWifiStateChange(Intent intent) {
        // Defaults to WIFI_STATE_UNKNOWN when the broadcast carries no state extra.
        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

        if (mWifiStateChangedListeners != null) {
            for (int i = 0; i < mWifiStateChangedListeners.size(); i++) {
                if (mWifiStateChangedListeners.get(i) != null) {
                    mWifiStateChangedListeners.get(i).onWifiStateChanged(wifiState);
                }
            }
        }
    }

    /**
     * Only passes the settings to the Wi-Fi manager; whether and when a connection is made is
     * decided there.
     */
    public void connectToWifiNetwork(NetworkSetting networkSetting) {
        mWiFiConfigurationManager.setNetworkSettings(networkSetting);
    }

    public void connectToEthernetNetwork() {
        mEthernetConfigurationManager.reconnect();
    }

    /**
     * The && short-circuits, so the ping is skipped when no network is connected.
     */
    public boolean isNetworkAvailable(Context context) {
        return isNetworkConnected() && isInternetAvailable(context);
    }

    public boolean isInternetAvailable(Context context) {
        // Blocks for up to 10 seconds while the ping runs.
        RequestResult<String> result = checkForConnection(context, 10);
        // Internet counts as available only when the ping returned data and no error.
        boolean isInternetAvailable = result.data != null && result.error == null;

        Logger.d(TAG, "isInternetAvailable: " + isInternetAvailable);

        return isInternetAvailable;
    }

    public boolean isNetworkConnected() {
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        boolean isNetworkConnected = networkInfo != null && networkInfo.isConnected();

        Logger.d(TAG, "isNetworkConnected: " + isNetworkConnected);
        return isNetworkConnected;
    }

    /**
     * Check the connection by sending a ping request to the configured base url and waiting
     * up to timeOut seconds for its result.
     *
     * @param context  Context
     * @param timeOut  timeout in seconds
     * @return         The result of the ping request
     */
    private RequestResult<String> checkForConnection(Context context, int timeOut) {
        HttpService httpService = HttpService.getInstance();
        String baseUrl = httpService.loadBaseUrl(context);
        // The same future is passed as both the success and the error callback, so either outcome
        // completes it.
        ViewneoRequestFuture<String> future = ViewneoRequestFuture.newFuture();
        PingRequest request = new PingRequest(baseUrl, future, future);

        httpService.makeRequest(context, request);
        try {
            // On timeout, interruption or failure the exception is only printed, and the result is
            // read from the future whether or not it finished.
            future.get(timeOut, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new RequestResult<>(future.getResult(), future.getViewneoException(), future.getVolleyError());
    }

    /**
     * Asks the shell command helper rather than the Wi-Fi manager.
     */
    public boolean isWifiAvailable() {
        return NetworkCommands.isWifiAvailable();
    }

    public boolean isWifiEnabled() {
        return mWiFiConfigurationManager.isWifiEnabled();
    }

    public void enableWifi() {
        mWiFiConfigurationManager.enableWifi();
    }

    public NetworkSetting getConnectionInfo() {
        // Any type other than Wi-Fi and Ethernet, including -1 for no network, leaves the
        // TYPE_NONE object as the result.
        int networkType = getNetworkType();
        NetworkSetting networkSetting = new NetworkSetting();
        // TYPE_NONE marks "not Wi-Fi or Ethernet". For those two types, the object is replaced by the
        // matching manager's settings.
        networkSetting.networkType = NetworkSetting.TYPE_NONE;

        switch (networkType) {
            case ConnectivityManager.TYPE_WIFI:
                networkSetting = mWiFiConfigurationManager.getNetworkSettings();
                break;
            case ConnectivityManager.TYPE_ETHERNET:
                networkSetting = mEthernetConfigurationManager.getNetworkSettings();
                break;
        }

        return networkSetting;
    }

    public String getHotSpotName() {
        if (mHotSpotName == null || mHotSpotName.isEmpty()) {
            final Random random = new Random();
            // nextInt(8998) yields 0 to 8997, so the suffix is 1001 to 9998; for example, a draw
            // of 3820 on a white-labeled device gives "player4821".
            mHotSpotName = (DeviceInfoService.isWhiteLabeled() ? "player" : "viewneo") + (random.nextInt(8998) + 1001);
        }
        return mHotSpotName;
    }

    /**
     * Must be called before applySavedNetworkSettings; an absent value is stored as an empty
     * string.
     */
    void saveCurrentNetworkSettings() {
        mSavedNetworkSettings = LocalStorageService.getInstance().get(KEY_NETWORK_SETTINGS, "");
    }

    void applySavedNetworkSettings() {
        Logger.d(TAG, "save network: " + mSavedNetworkSettings);
        // An empty or missing snapshot is skipped, so restoring never overwrites current settings
        // with nothing.
        if (mSavedNetworkSettings != null && !mSavedNetworkSettings.isEmpty()) {
            LocalStorageService.getInstance().put(KEY_NETWORK_SETTINGS, mSavedNetworkSettings);
        }
    }

    public interface NetworkStateChangedListener {
        /**
         * networkState is null when no network is active.
         */
        void onNetworkStateChanged(NetworkInfo networkState);
    }

    public interface WifiStateChangedListener {
        /**
         * wifiState is a WifiManager WIFI_STATE_* constant, or WIFI_STATE_UNKNOWN if the broadcast
         * carried none.
         */
        void onWifiStateChanged(int wifiState);
    }

    public interface WifiNetworkListener {
        /**
         * The list has one entry per SSID, keeping the strongest signal, except hidden networks,
         * which each keep their own entry; it may be empty.
         */
        void onNewWifiNetworksAvailable(ArrayList<NetworkSetting> networkSettings);
    }
}
