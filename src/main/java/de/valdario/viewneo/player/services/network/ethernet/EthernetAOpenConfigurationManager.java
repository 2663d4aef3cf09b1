/*
 * Manages wired networking where an "ethernet" system service exists, reaching its manager and
 * saved device config through reflection. getNetworkSettings reads the saved config through
 * EthernetDevInfo and, in DHCP mode, the live lease. reconnect and enableEthernet share the base
 * class's reconnection lock, and onReceive passes state broadcasts to the listener. If the service
 * or its class is missing, the reflective wrappers return false, 0 or null instead of throwing.
 */
package de.valdario.viewneo.player.services.network.ethernet;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;

import de.valdario.viewneo.player.broadcastReceiver.ObservableBroadcastReceiver;
import de.valdario.viewneo.player.models.network.NetworkSetting;
import de.valdario.viewneo.player.services.network.EthernetConfigurationManager;
import de.valdario.viewneo.player.services.shell.commands.NetworkCommands;
import de.valdario.viewneo.player.utilities.Logger;

import java.lang.reflect.Method;

public class EthernetAOpenConfigurationManager extends EthernetConfigurationManager {

    private static final String TAG = EthernetAOpenConfigurationManager.class.getSimpleName();

    private Object mEthernetManager;
    private Class<?> mEthernetManagerClass;

    /**
     * If the service lookup works but the class lookup throws, mEthernetManager is set while the
     * class stays null; each wrapper then fails inside its try block and still returns its
     * default.
     */
    public EthernetAOpenConfigurationManager(Context context) {
        super(context, new EthernetStateAOpenBroadcastReceiver());
        try {
            mEthernetManager = context.getSystemService("ethernet");
            mEthernetManagerClass = Class.forName("android.net.ethernet.EthernetManager");
        } catch (Exception e) {
            // EthernetManager not available; the fields stay unset
        }
    }

    @Override
    public NetworkSetting getNetworkSettings() {
        NetworkSetting networkSetting = new NetworkSetting();
        networkSetting.networkType = ConnectivityManager.TYPE_ETHERNET;
        networkSetting.mac = getMacAddress(NetworkCommands.getEthernetLinkName());
        EthernetDevInfo ethernetDevInfo = new EthernetDevInfo(getSavedEthConfig());
        String connectMode = ethernetDevInfo.getConnectMode();
        // Any mode other than exactly "dhcp" counts as static, including null when no config could
        // be read.
        networkSetting.isStatic = connectMode == null || !connectMode.equals("dhcp");
        if (networkSetting.isStatic) {
            // Static values come from the saved config, which supplies only one DNS server, so
            // dns2 stays unset.
            networkSetting.ip = ethernetDevInfo.getIpAddress();
            networkSetting.setSubnetMask(ethernetDevInfo.getNetMask());
            networkSetting.gateway = ethernetDevInfo.getRouteAddr();
            networkSetting.dns1 = ethernetDevInfo.getDnsAddr();
        } else {
            // The DHCP lease holds packed ints that the inherited convertIpIntToString turns into
            // strings; with no lease the address fields stay unset.
            DhcpInfo dhcpInfo = getDhcpInfo();
            if (null != dhcpInfo) {
                networkSetting.ip = convertIpIntToString(dhcpInfo.ipAddress);
                networkSetting.setSubnetMask(convertIpIntToString(dhcpInfo.netmask));
                networkSetting.gateway = convertIpIntToString(dhcpInfo.gateway);
                networkSetting.dns1 = convertIpIntToString(dhcpInfo.dns1);
                networkSetting.dns2 = convertIpIntToString(dhcpInfo.dns2);
            }
        }
        // Proxy data is copied in either mode whenever the config reports a proxy.
        if (ethernetDevInfo.hasProxy()) {
            networkSetting.proxy = ethernetDevInfo.getProxyHost();
            networkSetting.proxyPort = ethernetDevInfo.getProxyPort();
            networkSetting.proxyExclusionList = ethernetDevInfo.getProxyExclusionList();
        }
        return networkSetting;
    }

    @Override
    public void reconnect() {
        // While the lock is held, a call only logs. Otherwise it locks, takes the link down,
        // resets DHCP and posts mReconnectRunnable to the base handler after 5000 ms. The lock is
        // released by enableEthernet, or at once if any step throws, so a failed attempt does not
        // block later ones.
        Logger.d(TAG, "Reconnect(): " + (isReconnectionLocked() ? "locked" : "unlocked"));
        if (!isReconnectionLocked()) {
            lockReconnection();
            try {
                disableEthernet();
                NetworkCommands.resetDhcpSettings();
                getHandler().postDelayed(mReconnectRunnable, 5000L);
            } catch (Exception ex) {
                ex.printStackTrace();
                unlockReconnection();
            }
        }
    }

    /**
     * Clearing the lock here lets the next reconnect call proceed once the link is up.
     */
    @Override
    public void enableEthernet() {
        NetworkCommands.enableEthernet();
        unlockReconnection();
    }

    @Override
    public void disableEthernet() {
        NetworkCommands.disableEthernet();
    }

    /**
     * Looks the method up by name on every call; returns false when there is no manager or the
     * call fails. The wrappers below follow the same pattern.
     */
    public boolean ethConfigured() {
        if (mEthernetManager != null) {
            try {
                Method method = mEthernetManagerClass.getMethod("ethConfigured");
                return (boolean) method.invoke(mEthernetManager);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    public void ethSetDefaultConf() {
        if (mEthernetManager != null) {
            try {
                Method method = mEthernetManagerClass.getMethod("ethSetDefaultConf");
                method.invoke(mEthernetManager);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns null on any failure, so callers must check before iterating.
     */
    public String[] getDeviceNameList() {
        if (mEthernetManager != null) {
            try {
                Method method = mEthernetManagerClass.getMethod("getDeviceNameList");
                return (String[]) method.invoke(mEthernetManager);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    private DhcpInfo getDhcpInfo() {
        if (mEthernetManager != null) {
            try {
                Method method = mEthernetManagerClass.getMethod("getDhcpInfo");
                return (DhcpInfo) method.invoke(mEthernetManager);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns 0 when the state cannot be read, the same value a real state of 0 gives.
     */
    public int getEthState() {
        if (mEthernetManager != null) {
            try {
                Method method = mEthernetManagerClass.getMethod("getEthState");
                return (int) method.invoke(mEthernetManager);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * A null result makes EthernetDevInfo create a blank config instance, whose connect mode
     * decides the static or DHCP branch.
     */
    private Object getSavedEthConfig() {
        if (mEthernetManager != null) {
            try {
                Method method = mEthernetManagerClass.getMethod("getSavedEthConfig");
                return method.invoke(mEthernetManager);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    public int getTotalInterface() {
        if (mEthernetManager != null) {
            try {
                Method method = mEthernetManagerClass.getMethod("getTotalInterface");
                return (int) method.invoke(mEthernetManager);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return 0;
    }

    public boolean isEthConfigured() {
        if (mEthernetManager != null) {
            try {
                Method method = mEthernetManagerClass.getMethod("isEthConfigured");
                return (boolean) method.invoke(mEthernetManager);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    public boolean isEthDeviceAdded() {
        if (mEthernetManager != null) {
            try {
                Method method = mEthernetManagerClass.getMethod("isEthDeviceAdded");
                return (boolean) method.invoke(mEthernetManager);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    public boolean isEthDeviceUp() {
        if (mEthernetManager != null) {
            try {
                Method method = mEthernetManagerClass.getMethod("isEthDeviceUp");
                return (boolean) method.invoke(mEthernetManager);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    public boolean isEthernetDeviceAdded(String name) {
        if (mEthernetManager != null) {
            try {
                Method method = mEthernetManagerClass.getMethod("isEthernetDeviceAdded", String.class);
                return (boolean) method.invoke(mEthernetManager, name);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    public boolean isEthernetDeviceUp(String name) {
        if (mEthernetManager != null) {
            try {
                Method method = mEthernetManagerClass.getMethod("isEthernetDeviceUp", String.class);
                return (boolean) method.invoke(mEthernetManager, name);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    public void updateEthDevInfo(Object info) {
        if (mEthernetManager != null) {
            try {
                // getMethod matches the parameter type exactly against info's runtime class, so
                // pass the object from EthernetDevInfo.getObject. A null info throws inside the
                // try and is only printed.
                Method method = mEthernetManagerClass.getMethod("updateEthDevInfo", info.getClass());
                method.invoke(mEthernetManager, info);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onReceive(Context context, ObservableBroadcastReceiver source, Intent intent) {
        // A broadcast without the "eth_state" extra is reported as 4; the value reaches the
        // listener only when one is set.
        int ethNetState = intent.getIntExtra("eth_state", 4);
        Logger.d(TAG, "received state: " + ethNetState);
        if (getListener() != null) {
            getListener().onEthernetStateChanged(ethNetState);
        }
    }
}
