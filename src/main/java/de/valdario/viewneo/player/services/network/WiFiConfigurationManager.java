/*
 * Reads and writes WiFi settings through one shared instance bound to the system WifiManager.
 * getNetworkSettings turns DHCP and connection info into a NetworkSetting. setNetworkSettings goes
 * the other way: it builds a WifiConfiguration, sets the IP assignment and, for static setups, the
 * address, gateway and DNS through reflection, then adds and enables the network. Before Lollipop
 * these values go into the linkProperties lists; from Lollipop on they go into the
 * StaticIpConfiguration, which is written back with setIpConfiguration. Reconnecting and enabling
 * WiFi share the reconnect lock of the base class, and hidden access point calls are reached
 * through reflection.
 */
package de.valdario.viewneo.player.services.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import de.valdario.viewneo.player.models.network.NetworkSetting;
import de.valdario.viewneo.player.services.NetworkService;
import de.valdario.viewneo.player.utilities.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class WiFiConfigurationManager extends NetworkConfigurationManager {
    private static final String TAG = WiFiConfigurationManager.class.getSimpleName();

    private static WiFiConfigurationManager sInstance;

    /**
     * The instance is created on the first call; the context passed to any later call is ignored.
     */
    public static WiFiConfigurationManager getInstance(Context context) {
        if (sInstance == null)
            sInstance = new WiFiConfigurationManager(context);

        return sInstance;
    }

    private final WifiManager mWifiManager;

    /**
     * These values are compared with the int returned by the hidden getWifiApState call.
     */
    private static final int WIFI_AP_STATE_DISABLED = 11;
    private static final int WIFI_AP_STATE_DISABLING = 10;
    private static final int WIFI_AP_STATE_ENABLED = 13;
    private static final int WIFI_AP_STATE_ENABLING = 12;
    private static final int WIFI_AP_STATE_FAILED = 14;

    private WiFiConfigurationManager(Context context) {
        super(context);
        mWifiManager = (WifiManager) context
                .getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Reads a public field by name, inherited ones included. Any failure, such as a missing field,
     * is printed and gives null, and callers use that null to tell platform versions apart.
     */
    private Object getField(Object object, String name) {
        Object value = null;
        try {
            Field f = object.getClass().getField(name);
            value = f.get(object);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Reads a field declared directly on the object's runtime class, private ones included, by
     * making it accessible. A field inherited from a superclass is not found and gives null.
     */
    private Object getDeclaredField(Object object, String name) {
        Object value = null;
        try {
            Field f = object.getClass().getDeclaredField(name);
            f.setAccessible(true);
            value = f.get(object);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Sets a public enum field from a constant name: "STATIC" becomes the STATIC constant of the
     * field's enum type. An unknown name or a missing field is printed, and the field keeps its
     * old value.
     */
    private void setEnumField(Object object, String value, String name) {
        try {
            Field f = object.getClass().getField(name);
            f.set(object, Enum.valueOf((Class<Enum>) f.getType(), value));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("HardwareIds")
    @Override
    public NetworkSetting getNetworkSettings() {
        NetworkSetting ns = new NetworkSetting();
        // getConfiguration matches only settings with this type.
        ns.networkType = NetworkSetting.TYPE_WIFI;
        NetworkInfo netInfo = getConnectivityManager().getActiveNetworkInfo();

        // Without an active network only the type is set. The DHCP values are read from
        // WifiManager whenever any network is active.
        if (netInfo != null) {
            DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
            // DhcpInfo holds each address as an int, which the base class turns into text.
            ns.ip = convertIpIntToString(dhcpInfo.ipAddress);
            ns.setSubnetMask(convertIpIntToString(dhcpInfo.netmask));
            ns.gateway = convertIpIntToString(dhcpInfo.gateway);
            ns.dns1 = convertIpIntToString(dhcpInfo.dns1);
            ns.dns2 = convertIpIntToString(dhcpInfo.dns2);

            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                ns.mac = wifiInfo.getMacAddress();
                // getSSID strips the surrounding quotes that WifiInfo may report.
                ns.ssid = getSSID(wifiInfo.getSSID());
                ns.signalStrengthInPercent = getWifiSignalStrengthInPercent(wifiInfo.getRssi());
            }
        }

        return ns;
    }

    /**
     * A null setting does nothing. The IP assignment is set for every setting. Address, gateway
     * and DNS are set only for static ones, each skipped when missing; the address is also skipped
     * when the prefix length is zero or less.
     */
    public void setNetworkSettings(NetworkSetting networkSetting) {
        if (networkSetting != null) {
            WifiConfiguration wifiConfig = networkSetting.toWifiConfiguration();
            String ipAssignment = networkSetting.isStatic ? "STATIC" : "DHCP";

            setIpAssignment(ipAssignment, wifiConfig);

            if (networkSetting.isStatic) {
                int prefix = networkSetting.networkPrefixLength;
                InetAddress ip = networkSetting.ipToInternetAddress();
                InetAddress gateway = networkSetting.gatewayToInternetAddress();
                InetAddress dns1 = networkSetting.dns1ToInternetAddress();
                InetAddress dns2 = networkSetting.dns2ToInternetAddress();

                // DNS entries keep the order dns1, dns2. With neither present, setDNS is not
                // called and the configuration's DNS stays untouched.
                ArrayList<InetAddress> dnsList = new ArrayList<>();

                if (ip != null && prefix > 0)
                    setIpAddress(ip, prefix, wifiConfig);

                if (gateway != null)
                    setGateway(gateway, wifiConfig);

                if (dns1 != null)
                    dnsList.add(dns1);

                if (dns2 != null) {
                    dnsList.add(dns2);
                }

                if (dnsList.size() > 0)
                    setDNS(dnsList, wifiConfig);
            }

            // addNetwork gives a negative id on failure. enableNetwork with true also disables the
            // other configured networks.
            int networkId = mWifiManager.addNetwork(wifiConfig);
            boolean enabled = mWifiManager.enableNetwork(networkId, true);

            Logger.i(TAG, "Network added: " + networkId);
            Logger.i(TAG, "Network enabled: " + enabled);

            // reconnect runs only when both steps fail: id -1 with enabled false reconnects, while
            // id 3 with enabled false does not.
            if (!(networkId >= 0 || enabled))
                reconnect();
        }
    }

    /**
     * Returns at once while the lock is held. Otherwise WiFi is switched on if it is off, and five
     * seconds later the current connection is dropped and the last network id from NetworkService,
     * when zero or more, is enabled and reconnected.
     */
    @Override
    public void reconnect() {

        Logger.d(TAG, "Reconnect(): " + (isReconnectionLocked() ? "locked" : "unlocked"));
        // The lock keeps a second reconnect from stacking another delayed attempt. enableWifi or
        // the delayed attempt releases it.
        if (!isReconnectionLocked()) {
            lockReconnection();

            try {
                if (!isWifiEnabled()) {
                    enableWifi();
                }

                // give the WiFi module time to come up before reconnecting to the last network
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int networkId = NetworkService.getLastNetworkId();
                        if (networkId >= 0) {
                            mWifiManager.disconnect();
                            mWifiManager.enableNetwork(networkId, true);
                            mWifiManager.reconnect();
                        }
                        // The lock is released even when no last network id is known, so later
                        // reconnect calls are not blocked.
                        unlockReconnection();
                    }
                }, 5000);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the first saved configuration whose SSID equals the setting's SSID wrapped in double
     * quotes, so Office matches a saved SSID of "Office" with its quotes. It gives null for a null
     * or non-WiFi setting, or when no list is available.
     */
    public WifiConfiguration getConfiguration(NetworkSetting networkSetting) {

        if (networkSetting != null && networkSetting.networkType == NetworkSetting.TYPE_WIFI) {
            List<WifiConfiguration> wifiConfigs = mWifiManager.getConfiguredNetworks();

            if (wifiConfigs != null) {
                for (WifiConfiguration config : wifiConfigs) {
                    if (config != null && config.SSID != null &&
                            config.SSID.equals("\"" + networkSetting.ssid + "\""))
                        return config;
                }
            }
        }

        return null;
    }

    public WifiInfo getConnectionInfo() {
        return mWifiManager.getConnectionInfo();
    }

    private int getWifiSignalStrengthInPercent(int rssi) {
        // 101 levels give 0 to 100 percent.
        int retVal = WifiManager.calculateSignalLevel(rssi, 101);

        // The clamp keeps the result within 0 to 100, whatever level is returned.
        if (retVal > 100) {
            retVal = 100;
        } else if (retVal < 0) {
            retVal = 0;
        }

        return retVal;
    }

    /**
     * When the first character is a quote, both ends are cut, so "Office" in quotes gives Office.
     * A lone trailing quote is cut by the second step, so Office" gives Office. Null and empty
     * values come back unchanged.
     */
    private String getSSID(String ssid) {
        if (ssid != null && !ssid.isEmpty()) {
            if (ssid.substring(0, 1).equals("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }

            if (ssid.substring(ssid.length() - 1).equals("\"")) {
                ssid = ssid.substring(0, ssid.length() - 1);
            }
        }

        return ssid;
    }

    /**
     * assign must name an ipAssignment enum constant, here STATIC or DHCP. Failures are printed,
     * and the assignment is then left as it was.
     */
    private void setIpAssignment(String assign, WifiConfiguration wifiConfiguration) {
        // from Lollipop on the ip assignment lives in the IpConfiguration
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Method method = wifiConfiguration.getClass().getMethod("getIpConfiguration");
                Object ipConfig = method.invoke(wifiConfiguration);
                setEnumField(ipConfig, assign, "ipAssignment");
                // Newer versions hand out a copy, so the changed IpConfiguration is set back.
                setIpConfiguration(ipConfig, wifiConfiguration);

            } else {
                setEnumField(wifiConfiguration, assign, "ipAssignment");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setIpAddress(InetAddress addr, int prefixLength, WifiConfiguration wifiConfiguration) {
        try {
            // The field is missing from Lollipop on; there the address goes into the IpConfiguration.
            Object linkProperties = getField(wifiConfiguration, "linkProperties");
            if (linkProperties != null) {
                Class laClass = Class.forName("android.net.LinkAddress");
                Constructor laConstructor = laClass.getConstructor(
                        new Class[]{InetAddress.class, int.class});
                Object linkAddress = laConstructor.newInstance(addr, prefixLength);

                // mLinkAddresses is private, so it is read with getDeclaredField; a null result
                // leaves the address unset.
                ArrayList mLinkAddresses = (ArrayList)getDeclaredField(linkProperties, "mLinkAddresses");
                if (mLinkAddresses != null) {
                    mLinkAddresses.clear();
                    mLinkAddresses.add(linkAddress);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Object linkAddress = Class.forName("android.net.LinkAddress")
                        .getConstructor(InetAddress.class, int.class).newInstance(addr, prefixLength);
                setStaticIpField("ipAddress", linkAddress, wifiConfiguration);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Before Lollipop the gateway becomes a single RouteInfo that replaces all earlier routes.
     * From Lollipop on it fills the gateway field of the StaticIpConfiguration.
     */
    private void setGateway(InetAddress gateway, WifiConfiguration wifiConfiguration) {
        try {
            Object linkProperties = getField(wifiConfiguration, "linkProperties");
            if (linkProperties != null) {

                Class routeInfoClass = Class.forName("android.net.RouteInfo");
                Constructor routeInfoConstructor = routeInfoClass.getConstructor(new Class[]{InetAddress.class});

                Object routeInfo = routeInfoConstructor.newInstance(gateway);
                ArrayList mRoutes = (ArrayList) getDeclaredField(linkProperties, "mRoutes");
                if (mRoutes != null) {
                    mRoutes.clear();
                    mRoutes.add(routeInfo);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setStaticIpField("gateway", gateway, wifiConfiguration);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Before Lollipop the private mDnses list is cleared and refilled in the given order. From
     * Lollipop on the list goes to setStaticIpField, which copies it into dnsServers.
     */
    private void setDNS(ArrayList<InetAddress> dnsList, WifiConfiguration wifiConfiguration) {
        try {
            Object linkProperties = getField(wifiConfiguration, "linkProperties");
            if (linkProperties != null) {
                ArrayList mDnses = (ArrayList) getDeclaredField(linkProperties, "mDnses");
                if (mDnses != null) {
                    mDnses.clear();

                    if (dnsList != null && dnsList.size() > 0) {
                        for (InetAddress address : dnsList) {
                            mDnses.add(address);
                        }
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setStaticIpField("dnsServers", dnsList, wifiConfiguration);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * From Lollipop on, static addresses live in the StaticIpConfiguration of the IpConfiguration,
     * which is made when there is none yet. A list replaces the entries of the field's own list.
     */
    private void setStaticIpField(String name, Object value, WifiConfiguration wifiConfiguration) throws Exception {
        // Exceptions are not caught here; they reach the caller's catch block, which prints them.
        Object ipConfig = wifiConfiguration.getClass().getMethod("getIpConfiguration").invoke(wifiConfiguration);
        Object staticIpConfig = getField(ipConfig, "staticIpConfiguration");
        if (staticIpConfig == null) {
            staticIpConfig = Class.forName("android.net.StaticIpConfiguration").getConstructor().newInstance();
            ipConfig.getClass().getField("staticIpConfiguration").set(ipConfig, staticIpConfig);
        }

        // The name must match a public field of StaticIpConfiguration; here that is ipAddress,
        // gateway or dnsServers.
        Field field = staticIpConfig.getClass().getField(name);
        if (value instanceof ArrayList) {
            ArrayList list = (ArrayList) field.get(staticIpConfig);
            list.clear();
            list.addAll((ArrayList) value);
        } else {
            field.set(staticIpConfig, value);
        }
        setIpConfiguration(ipConfig, wifiConfiguration);
    }

    private void setIpConfiguration(Object ipConfig, WifiConfiguration wifiConfiguration) throws Exception {
        // getMethod needs a parameter type equal to the runtime class of ipConfig; an instance of
        // a subclass would not match.
        wifiConfiguration.getClass().getMethod("setIpConfiguration", ipConfig.getClass()).invoke(wifiConfiguration, ipConfig);
    }

    public boolean isWifiEnabled() {
        boolean enabled = mWifiManager.isWifiEnabled();
        Logger.i(TAG, "WiFi is " + (enabled ? "enabled" : "disabled"));

        return enabled;
    }

    /**
     * An access point that is enabling, enabled or disabling is switched off before WiFi is turned
     * on. Releasing the reconnect lock here lets reconnect be called again, even while its delayed
     * attempt is still pending.
     */
    public void enableWifi() {
        int wifiApState = getWifiApState();
        if (wifiApState == WIFI_AP_STATE_DISABLING ||
                wifiApState == WIFI_AP_STATE_ENABLING ||
                wifiApState == WIFI_AP_STATE_ENABLED) {
            setWifiApEnabled(null, false);
        }

        mWifiManager.setWifiEnabled(true);
        unlockReconnection();
    }

    void disableWifi() {
        mWifiManager.setWifiEnabled(false);
    }

    /**
     * Without coarse location permission an empty list is returned instead of the scan results.
     */
    public ArrayList<ScanResult> getScanResults(Context context) {
        return NetworkService.hasAccessCoarseLocationPermission(context) ?
                (ArrayList<ScanResult>) mWifiManager.getScanResults() :
                new ArrayList<ScanResult>();
    }

    public void startScan() {
        mWifiManager.startScan();
    }

    /**
     * True only for the enabled state, not while the access point is enabling.
     */
    boolean isWifiApEnabled() {
        return (getWifiApState() == WIFI_AP_STATE_ENABLED);
    }

    // hidden WifiManager API, reached through reflection
    private int getWifiApState() {
        // 0 is returned when the hidden method cannot be found or called; it matches none of the
        // access point state constants, so callers treat it as not enabled.
        int retCode = 0;
        try {
            Method m = mWifiManager.getClass().getMethod("getWifiApState");
            retCode = (int) m.invoke(mWifiManager);
            Logger.i(TAG, "Wifi Ap State: " + retCode);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return retCode;
    }

    /**
     * A null configuration is passed to the hidden method as it is. A true result means only that
     * the call did not throw, since the hidden method's own return value is never read.
     */
    boolean setWifiApEnabled(WifiConfiguration wifiConfig, boolean enabled) {
        boolean retCode = true;

        try {
            Method m = mWifiManager.getClass().getMethod(
                    "setWifiApEnabled", WifiConfiguration.class, boolean.class);
            m.invoke(mWifiManager, wifiConfig, enabled);

        } catch (Exception e) {
            e.printStackTrace();
            retCode = false;
        }

        return retCode;
    }
}
