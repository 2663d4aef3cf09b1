/*
 * Static helpers that drive the access point through the shared WiFiConfigurationManager instance.
 * Starting a hotspot builds a configuration with only the SSID set, turns the WiFi client off and
 * then enables the access point. Stopping it passes a null configuration. Results are those of
 * setWifiApEnabled.
 */
package de.valdario.viewneo.player.services.network;

import android.content.Context;
import android.net.wifi.WifiConfiguration;

public final class WifiApManager {

    private static final String TAG = WifiApManager.class.getSimpleName();

    public static boolean isApOn(Context context) {
        return WiFiConfigurationManager.getInstance(context).isWifiApEnabled();
    }

    public static boolean startMobileHotspot(Context context, String ssid) {
        boolean success;

        WiFiConfigurationManager wifiConfigurationManager =
                WiFiConfigurationManager.getInstance(context);

        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = ssid;

        // WiFi is turned off before the access point is enabled; the outcome of this step is not
        // checked.
        wifiConfigurationManager.disableWifi();
        success = wifiConfigurationManager.setWifiApEnabled(wifiConfig, true);

        return success;
    }

    public static boolean stopMobileHotspot(Context context) {
        WiFiConfigurationManager wifiConfigurationManager =
                WiFiConfigurationManager.getInstance(context);
        return wifiConfigurationManager.setWifiApEnabled(null, false);
    }
}
