/*
 * Wraps a platform Ethernet device-config object through reflection and offers typed getters and
 * setters over it. The constructor either adopts an existing config object or creates an empty
 * one. Each accessor then looks up its method by name and invokes it on that object. Failures are
 * printed and turned into a default (null, 0, false, or an empty string for the MAC address), so
 * callers never see a reflection exception.
 */
package de.valdario.viewneo.player.services.network.ethernet;

import java.lang.reflect.Method;

class EthernetDevInfo {

    private static final String TAG = EthernetDevInfo.class.getSimpleName();

    private Object mEthernetDevInfo;
    private Class<?> mEthernetDevInfoClass;

    /**
     * A null argument gives a fresh instance from the class's no-argument constructor. If the
     * class lookup or that creation throws, mEthernetDevInfo stays null and every accessor returns
     * its default.
     */
    EthernetDevInfo(Object ethernetDevInfo) {
        try {
            mEthernetDevInfoClass = Class.forName("android.net.ethernet.EthernetDevInfo");
            if (ethernetDevInfo != null) {
                mEthernetDevInfo = ethernetDevInfo;
            } else {
                mEthernetDevInfo = mEthernetDevInfoClass.newInstance();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Gives the wrapped config, for example to pass to
     * EthernetAOpenConfigurationManager.updateEthDevInfo, which matches its method on this
     * object's runtime class.
     */
    public Object getObject() {
        return mEthernetDevInfo;
    }

    /**
     * Null when the class lookup failed in the constructor.
     */
    public Class<?> getObjectClass() {
        return mEthernetDevInfoClass;
    }

    /**
     * EthernetAOpenConfigurationManager treats exactly "dhcp" as DHCP and anything else as static,
     * including the null this returns on failure.
     */
    public String getConnectMode() {
        if (mEthernetDevInfo != null) {
            try {
                Method method = mEthernetDevInfoClass.getMethod("getConnectMode");
                return (String) method.invoke(mEthernetDevInfo);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Calls the same platform getConnectMode as above but unboxes the result as an int; any
     * failure, the cast included, gives 0.
     */
    public int getConnectModeInt() {
        if (mEthernetDevInfo != null) {
            try {
                Method method = mEthernetDevInfoClass.getMethod("getConnectMode");
                return (int) method.invoke(mEthernetDevInfo);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return 0;
    }

    public String getDnsAddr() {
        if (mEthernetDevInfo != null) {
            try {
                Method method = mEthernetDevInfoClass.getMethod("getDnsAddr");
                return (String) method.invoke(mEthernetDevInfo);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Setters act only on the wrapped object and return nothing, so a failed call shows up only in
     * the printed stack trace.
     */
    public void setDnsAddr(String dnsAddr) {
        if (mEthernetDevInfo != null) {
            try {
                Method method = mEthernetDevInfoClass.getMethod("setDnsAddr", String.class);
                method.invoke(mEthernetDevInfo, dnsAddr);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public String getIfName() {
        if (mEthernetDevInfo != null) {
            try {
                Method method = mEthernetDevInfoClass.getMethod("getIfName");
                return (String) method.invoke(mEthernetDevInfo);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    public void setIfName(String ifName) {
        if (mEthernetDevInfo != null) {
            try {
                Method method = mEthernetDevInfoClass.getMethod("setIfName", String.class);
                method.invoke(mEthernetDevInfo, ifName);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public String getIpAddress() {
        if (mEthernetDevInfo != null) {
            try {
                Method method = mEthernetDevInfoClass.getMethod("getIpAddress");
                return (String) method.invoke(mEthernetDevInfo);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    public void setIpAddress(String ipAddress) {
        if (mEthernetDevInfo != null) {
            try {
                Method method = mEthernetDevInfoClass.getMethod("setIpAddress", String.class);
                method.invoke(mEthernetDevInfo, ipAddress);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public String getNetMask() {
        if (mEthernetDevInfo != null) {
            try {
                Method method = mEthernetDevInfoClass.getMethod("getNetMask");
                return (String) method.invoke(mEthernetDevInfo);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    public void setNetMask(String netMask) {
        if (mEthernetDevInfo != null) {
            try {
                Method method = mEthernetDevInfoClass.getMethod("setNetMask", String.class);
                method.invoke(mEthernetDevInfo, netMask);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public String getProxyExclusionList() {
        if (mEthernetDevInfo != null) {
            try {
                Method method = mEthernetDevInfoClass.getMethod("getProxyExclusionList");
                return (String) method.invoke(mEthernetDevInfo);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    public String getProxyHost() {
        if (mEthernetDevInfo != null) {
            try {
                Method method = mEthernetDevInfoClass.getMethod("getProxyHost");
                return (String) method.invoke(mEthernetDevInfo);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns 0 when no port can be read; EthernetAOpenConfigurationManager copies that value
     * unchanged into proxyPort.
     */
    public int getProxyPort() {
        if (mEthernetDevInfo != null) {
            try {
                Method method = mEthernetDevInfoClass.getMethod("getProxyPort");
                return (int) method.invoke(mEthernetDevInfo);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return 0;
    }

    public String getRouteAddr() {
        if (mEthernetDevInfo != null) {
            try {
                Method method = mEthernetDevInfoClass.getMethod("getRouteAddr");
                return (String) method.invoke(mEthernetDevInfo);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    public void setRouteAddr(String routeAddr) {
        if (mEthernetDevInfo != null) {
            try {
                Method method = mEthernetDevInfoClass.getMethod("setRouteAddr", String.class);
                method.invoke(mEthernetDevInfo, routeAddr);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Invokes the platform method named "getGateWay", which is separate from getRouteAddr;
     * getNetworkSettings uses getRouteAddr for the gateway.
     */
    public String getGateway() {
        if (mEthernetDevInfo != null) {
            try {
                Method method = mEthernetDevInfoClass.getMethod("getGateWay");
                return (String) method.invoke(mEthernetDevInfo);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns false on failure, so an unreadable config reports no proxy and getNetworkSettings
     * leaves the proxy fields unset.
     */
    public boolean hasProxy() {
        if (mEthernetDevInfo != null) {
            try {
                Method method = mEthernetDevInfoClass.getMethod("hasProxy");
                return (boolean) method.invoke(mEthernetDevInfo);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns the platform setter's own boolean, or false if the call could not be made, so false
     * does not tell these two cases apart.
     */
    public boolean setConnectMode(String connectMode) {
        if (mEthernetDevInfo != null) {
            try {
                Method method = mEthernetDevInfoClass.getMethod("setConnectMode", String.class);
                return (boolean) method.invoke(mEthernetDevInfo, connectMode);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * getMethod needs the exact signature (String, int, String); invoke boxes the port and unboxes
     * it for the primitive parameter.
     */
    public void setProxy(String hostName, int port, String exclusionList) {
        if (mEthernetDevInfo != null) {
            try {
                Method method = mEthernetDevInfoClass.getMethod("setProxy", String.class, int.class, String.class);
                method.invoke(mEthernetDevInfo, hostName, port, exclusionList);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads the platform "getHwaddr" value; unlike the other string getters, it returns "" on
     * failure rather than null.
     */
    public String getMacAddress() {
        if (mEthernetDevInfo != null) {
            try {
                Method method = mEthernetDevInfoClass.getMethod("getHwaddr");
                return (String) method.invoke(mEthernetDevInfo);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return "";
    }

}
