/*
 * Gives subclasses one place for shared network state and lookups. The constructor resolves the
 * context, a main-looper handler and the connectivity service once, and subclasses reach them
 * through the protected getters. A synchronized flag lets subclasses mark a reconnect as in
 * progress. The address readers are best effort: they catch failures and return "" or -1 rather
 * than throwing. Subclasses supply getNetworkSettings and reconnect.
 */
package de.valdario.viewneo.player.services.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import de.valdario.viewneo.player.models.network.NetworkSetting;

import java.lang.reflect.Method;
import java.net.NetworkInterface;

/**
 * Base of the Wi-Fi and Ethernet managers: context, main-thread handler for delayed reconnects,
 * a reconnection lock, and helpers to read addresses.
 */
public abstract class NetworkConfigurationManager {

    private final Context mContext;
    private final Handler mHandler;
    private final ConnectivityManager mConnectivityManager;
    /**
     * Read and written only through the three synchronized methods below. Checking and locking are
     * separate calls, so a check followed by a lock is not one atomic step.
     */
    private boolean mReconnectionLocked;

    protected NetworkConfigurationManager(Context context) {
        // Keeping the application context stops the manager from holding on to an Activity. The
        // given context is used only when getApplicationContext returns null.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Bound to the main looper, so posted reconnects run on the main thread whichever thread
        // built the manager.
        mHandler = new Handler(Looper.getMainLooper());
        // getSystemService may return null, which is why getNetworkType checks this field before
        // using it.
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public abstract NetworkSetting getNetworkSettings();

    public abstract void reconnect();

    protected Context getContext() {
        return mContext;
    }

    protected Handler getHandler() {
        return mHandler;
    }

    protected ConnectivityManager getConnectivityManager() {
        return mConnectivityManager;
    }

    /**
     * The type of the active network (ConnectivityManager.TYPE_*), or -1 without one.
     */
    protected int getNetworkType() {
        NetworkInfo networkInfo = mConnectivityManager != null ? mConnectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null ? networkInfo.getType() : -1;
    }

    protected synchronized boolean isReconnectionLocked() {
        return mReconnectionLocked;
    }

    protected synchronized void lockReconnection() {
        mReconnectionLocked = true;
    }

    protected synchronized void unlockReconnection() {
        mReconnectionLocked = false;
    }

    /**
     * The hardware address of the named interface as "aa:bb:cc:dd:ee:ff", or "" if unknown.
     */
    protected String getMacAddress(String interfaceName) {
        try {
            NetworkInterface networkInterface = interfaceName != null ? NetworkInterface.getByName(interfaceName) : null;
            byte[] mac = networkInterface != null ? networkInterface.getHardwareAddress() : null;
            if (mac != null) {
                StringBuilder builder = new StringBuilder();
                for (byte b : mac) {
                    // The separator goes before every byte except the first, so six bytes give
                    // five colons.
                    if (builder.length() > 0) {
                        builder.append(':');
                    }
                    // %02x prints a negative byte as its unsigned value, so (byte) 0xAB becomes
                    // "ab", not a negative number.
                    builder.append(String.format("%02x", b));
                }
                return builder.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    protected String getDns1() {
        return getSystemProperty("net.dns1");
    }

    protected String getDns2() {
        return getSystemProperty("net.dns2");
    }

    /**
     * Reads a system property through the hidden android.os.SystemProperties; "" if unavailable.
     */
    private static String getSystemProperty(String key) {
        try {
            // Called by reflection, with "" as the default that get returns for an unset key.
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * DhcpInfo stores IPv4 addresses as little-endian ints: 0x0100A8C0 gives "192.168.0.1".
     */
    protected String convertIpIntToString(int ip) {
        // Since >> keeps the sign, the mask on the top byte stops a first octet above 127 from
        // printing as negative.
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }
}
