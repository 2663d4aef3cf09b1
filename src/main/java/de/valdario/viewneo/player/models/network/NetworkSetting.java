/*
 * Holds one network's settings as public fields: Wi-Fi name, password and security code, signal
 * strength, address, DNS and proxy values. fromScanResult builds a new Wi-Fi setting from a scan
 * result, deriving the security code and the WPS flag from the capabilities string and a 0 to 100
 * signal figure; toWifiConfiguration turns a Wi-Fi setting into an Android WifiConfiguration.
 * Address strings are parsed into InetAddress objects on demand, and the subnet mask is stored as
 * a prefix length and converted in both directions. The whole object round-trips through JSON with
 * Gson, and getSecurityAsString gives a localized label for the security code.
 */
package de.valdario.viewneo.player.models.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.models.gson.BooleanSerializer;
import de.valdario.viewneo.player.models.network.NetworkSecurity.Security;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Wrapper class for all network settings.
 */
public class NetworkSetting {
    private static final String TAG = NetworkSetting.class.getSimpleName();

    public static final int TYPE_NONE = -1;
    public static final int TYPE_MOBILE = ConnectivityManager.TYPE_MOBILE;
    public static final int TYPE_WIFI = ConnectivityManager.TYPE_WIFI;
    public static final int TYPE_WiMAX = ConnectivityManager.TYPE_WIMAX;
    public static final int TYPE_ETHERNET = ConnectivityManager.TYPE_ETHERNET;

    public String mac = "";
    public int networkType;
    public int networkId = -1;
    public String ssid = "";
    public String password = "";
    @Security
    public int security;
    public int signalStrengthInPercent;
    /**
     * Set only by getSecurity when the capabilities contain "WPS", and read by
     * getSecurityAsString; as a private, non-transient field it is still written and read by the
     * plain Gson builders below.
     */
    private boolean isWPSAvailable;

    /**
     * From here on the fields hold address, DNS and proxy values as strings; an empty string means
     * no address, since stringToInternetAddress returns null for it.
     */
    public boolean isStatic;
    public String ip = "";
    public int networkPrefixLength;
    public String gateway = "";
    public String dns1 = "";
    public String dns2 = "";
    public String proxy = "";
    public int proxyPort;
    public String proxyExclusionList = "";


    /**
     * Ignores this object's fields and returns a fresh Wi-Fi setting; for a null scan result the
     * SSID stays empty, the security code stays 0 (None) and the signal stays 0.
     */
    public NetworkSetting fromScanResult(ScanResult scanResult) {
        NetworkSetting result = new NetworkSetting();
        result.networkType = TYPE_WIFI;

        if (scanResult != null) {
            result.ssid = scanResult.SSID;
            // getSecurity runs on the new object, so the WPS flag it may set lands there and not
            // on this instance.
            result.security = result.getSecurity(scanResult.capabilities);
            result.signalStrengthInPercent = getSignalStrengthInPercent(scanResult);
        }

        return result;
    }

    public WifiConfiguration toWifiConfiguration() {
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        // Only Wi-Fi settings are filled in; any other type yields a default WifiConfiguration
        // with nothing set.
        if (this.networkType == ConnectivityManager.TYPE_WIFI) {
            // Android reads a quoted SSID as a plain text name rather than as hex digits, so the
            // quotes are required.
            wifiConfiguration.SSID = "\"" + this.ssid + "\"";

            // A network with no security, or with an empty or missing password, is configured as open.
            if (this.security == NetworkSecurity.None || this.password == null || this.password.isEmpty()) {
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfiguration.allowedAuthAlgorithms.clear();
            } else if (this.security == NetworkSecurity.WEP) {
                // WEP runs without key management and allows both open and shared-key
                // authentication.
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                // A key of 10 or 26 hex digits is taken as hex, any other as text in quotes.
                wifiConfiguration.wepKeys[0] = this.password.matches("[0-9A-Fa-f]{10}|[0-9A-Fa-f]{26}")
                        ? this.password : "\"" + this.password + "\"";
                // Only key slot 0 is filled, so it must also be the transmit key.
                wifiConfiguration.wepTxKeyIndex = 0;
            } else {
                // Every other code, EAP included, is set up as a pre-shared key with the password
                // quoted as a text passphrase.
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wifiConfiguration.preSharedKey = "\"" + this.password + "\"";
            }

            // These cipher and protocol sets are applied after every branch above, open and WEP
            // networks included.
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfiguration.allowedProtocols.set(3);

            wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
        }

        return wifiConfiguration;
    }


    /**
     * Order of the checks matters: "WPA2" contains "WPA", so WPA2 is tested before WPA, and a
     * mixed network such as "[WPA-PSK-CCMP][WPA2-PSK-CCMP]" matches "WPA-" plus "WPA2" first and
     * gives WPA_WPA2, while "[WPA2-PSK-CCMP]" has no "WPA-" and gives WPA2. Capabilities must not
     * be null, as containsIgnoreCase lower-cases it.
     */
    @Security
    private int getSecurity(String capabilities) {
        int security;

        if (containsIgnoreCase(capabilities, "802.1x")) {
            security = NetworkSecurity.EAP;
        } else if (containsIgnoreCase(capabilities, "WEP")) {
            security = NetworkSecurity.WEP;
        } else if (containsIgnoreCase(capabilities, "WPA-") && containsIgnoreCase(capabilities, "WPA2")) {
            security = NetworkSecurity.WPA_WPA2;
        } else if (containsIgnoreCase(capabilities, "WPA2")) {
            security = NetworkSecurity.WPA2;
        } else if (containsIgnoreCase(capabilities, "WPA")) {
            security = NetworkSecurity.WPA;
        } else {
            security = NetworkSecurity.None;
        }

        // Unlike the checks above this match is case-sensitive, and the flag is only ever set to
        // true here, never cleared.
        if (capabilities.contains("WPS")) {
            this.isWPSAvailable = true;
        }

        return security;
    }

    /**
     * Lower-cases both strings with the default locale before a plain substring test; a null
     * source throws.
     */
    private boolean containsIgnoreCase(String source, String mustContains) {
        String s = source.toLowerCase();
        String m = mustContains.toLowerCase();
        return s.contains(m);
    }

    private int getSignalStrengthInPercent(ScanResult scanResult) {
        // 101 levels give 0 to 100 percent.
        int result = WifiManager.calculateSignalLevel(scanResult.level, 101);

        // Clamps the level to 0..100 in case it falls outside that range.
        if (result > 100) {
            result = 100;
        } else if (result < 0) {
            result = 0;
        }
        return result;
    }

    public InetAddress ipToInternetAddress() {
        return stringToInternetAddress(this.ip);
    }

    public InetAddress gatewayToInternetAddress() {
        return stringToInternetAddress(this.gateway);
    }

    public InetAddress dns1ToInternetAddress() {
        return stringToInternetAddress(this.dns1);
    }

    public InetAddress dns2ToInternetAddress() {
        return stringToInternetAddress(this.dns2);
    }

    public String getSubnetMask() {
        String result = "0.0.0.0";

        try {
            int shift = (int) (0xffffffffL << (32 - this.networkPrefixLength));
            // Each byte cast keeps only the low 8 bits of its shifted value.
            byte[] bytes = new byte[]{
                    (byte) (shift >>> 24),
                    (byte) ((shift >> 16) & 0xff),
                    (byte) ((shift >> 8) & 0xff),
                    (byte) (shift & 0xff)
            };
            InetAddress inetAddress = InetAddress.getByAddress(bytes);
            result = inetAddress.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        return result;
    }

    public void setSubnetMask(String ipAsString) {
        int prefixSize = 0;

        try {
            if (ipAsString != null && stringToInternetAddress(ipAsString) != null) {
                String[] addressParts = ipAsString.split("\\.");
                if (addressParts.length > 0) {
                    for (String addressPart : addressParts) {
                        int value = Integer.parseInt(addressPart);
                        int partsPerNumberOfDots = 8;
                        // Looks at the low 8 bits of the part, lowest first, stopping early once
                        // the remaining value is zero.
                        for (int index = 0; index < partsPerNumberOfDots && value > 0; index++) {
                            if (value % 2 == 1) {
                                prefixSize++;
                            }
                            value /= 2;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.networkPrefixLength = prefixSize;
    }

    /**
     * Returns null for an empty string, for a null string (the NullPointerException is caught) and
     * for text that cannot be resolved; a name that is not a numeric address may be looked up
     * through DNS.
     */
    private InetAddress stringToInternetAddress(String ipAsString) {
        InetAddress result = null;
        try {
            // An empty field means no address; getByName would make it the loopback address.
            result = ipAsString.isEmpty() ? null : InetAddress.getByName(ipAsString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Serializes the object as a json string.
     */
    public String toJSON() {
        // A new Gson is built on each call, with BooleanSerializer registered for both boolean and
        // Boolean fields.
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(boolean.class, BooleanSerializer.getInstance());
        builder.registerTypeAdapter(Boolean.class, BooleanSerializer.getInstance());
        Gson gson = builder.create();
        return gson.toJson(this);
    }

    /**
     * Deserializes the given json string to a NetworkSetting instance.
     */
    public NetworkSetting fromJSON(String json) {
        // Returns a new instance built from the JSON and leaves this object unchanged; the same
        // boolean adapter is registered as in toJSON.
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(boolean.class, BooleanSerializer.getInstance());
        builder.registerTypeAdapter(Boolean.class, BooleanSerializer.getInstance());
        Gson gson = builder.create();
        return gson.fromJson(json, NetworkSetting.class);
    }

    /**
     * Maps the security code to a localized string, with unknown codes falling back to the None
     * label, and appends the WPS text when the flag is set.
     */
    public String getSecurityAsString(Context context) {
        String result;
        switch (this.security) {
            case NetworkSecurity.EAP:
                result = context.getString(R.string.security_eap);
                break;
            case NetworkSecurity.WEP:
                result = context.getString(R.string.security_wep);
                break;
            case NetworkSecurity.WPA:
                result = context.getString(R.string.security_wpa);
                break;
            case NetworkSecurity.WPA2:
                result = context.getString(R.string.security_wpa2);
                break;
            case NetworkSecurity.WPA_WPA2:
                result = context.getString(R.string.security_wpa_wpa2);
                break;
            case NetworkSecurity.None:
            default:
                result = context.getString(R.string.security_none);
                break;

        }
        if (isWPSAvailable) {
            result += context.getString(R.string.wps_available);
        }
        return result;
    }
}
