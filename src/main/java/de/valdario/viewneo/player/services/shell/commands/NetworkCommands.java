package de.valdario.viewneo.player.services.shell.commands;

import de.valdario.viewneo.player.services.ShellService;
import de.valdario.viewneo.player.utilities.Logger;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Network commands. Changes of the Ethernet link go through the root shell; reads use sysfs,
 * procfs (ShellService.execute) and java.net.NetworkInterface, which need no root.
 */
public class NetworkCommands {
    private static final String TAG = NetworkCommands.class.getSimpleName();

    private static final String DEFAULT_ETHERNET_LINK_NAME = "eth0";

    public static void enableEthernet() {
        ShellService.executeAsRoot("ip link set " + getEthernetLinkName() + " up");
    }

    public static void disableEthernet() {
        ShellService.executeAsRoot("ip link set " + getEthernetLinkName() + " down");
    }

    /**
     * Drops the addresses of the Ethernet link and its stored DHCP lease, so the next DHCP run asks
     * for a new one.
     */
    public static void resetDhcpSettings() {
        String linkName = getEthernetLinkName();
        ShellService.executeAsRoot("ip addr flush dev " + linkName, "rm -f /data/misc/dhcp/dhcpcd-" + linkName + ".lease");
    }

    /**
     * The first link named eth*, or eth0 when there is none.
     */
    public static String getEthernetLinkName() {
        for (String linkName : getLinkNames()) {
            if (linkName.startsWith("eth")) {
                return linkName;
            }
        }
        return DEFAULT_ETHERNET_LINK_NAME;
    }

    public static String getIp() {
        String ipAndPrefix = getIpAndNetworkPrefixLength();
        return ipAndPrefix.isEmpty() ? "" : ipAndPrefix.substring(0, ipAndPrefix.indexOf('/'));
    }

    public static String getSubnetMask() {
        String ipAndPrefix = getIpAndNetworkPrefixLength();
        if (ipAndPrefix.isEmpty()) {
            return "";
        }
        int prefixLength = Integer.parseInt(ipAndPrefix.substring(ipAndPrefix.indexOf('/') + 1));
        long mask = prefixLength == 0 ? 0 : (0xffffffffL << (32 - prefixLength)) & 0xffffffffL;
        return (mask >> 24) + "." + ((mask >> 16) & 0xff) + "." + ((mask >> 8) & 0xff) + "." + (mask & 0xff);
    }

    /**
     * The default route of the Ethernet link in /proc/net/route (hex, little endian), or "".
     */
    public static String getGatewayIp() {
        String linkName = getEthernetLinkName();
        List<String> tokens = ShellService.execute("cat /proc/net/route").output;
        for (int i = 0; i + 2 < tokens.size(); i++) {
            if (tokens.get(i).equals(linkName) && tokens.get(i + 1).equals("00000000")) {
                try {
                    long gateway = Long.parseLong(tokens.get(i + 2), 16);
                    return (gateway & 0xff) + "." + ((gateway >> 8) & 0xff) + "." + ((gateway >> 16) & 0xff) + "." + ((gateway >> 24) & 0xff);
                } catch (NumberFormatException e) {
                    Logger.w(TAG, "Bad route entry: " + tokens.get(i + 2));
                }
            }
        }
        return "";
    }

    /**
     * The IPv4 address of the Ethernet link with its prefix, as "a.b.c.d/nn", or "".
     */
    public static String getIpAndNetworkPrefixLength() {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(getEthernetLinkName());
            if (networkInterface != null) {
                for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                    if (address.getAddress() instanceof Inet4Address) {
                        return address.getAddress().getHostAddress() + "/" + address.getNetworkPrefixLength();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean isWifiAvailable() {
        return hasLinkStartingWith("wlan");
    }

    public static boolean isEthernetAvailable() {
        return hasLinkStartingWith("eth");
    }

    /**
     * One line per address of each link that is up, in the form of "ip -o addr":
     * "2: eth0 inet 192.168.1.5/24" (the loopback line reads "1: lo inet 127.0.0.1/8").
     */
    public static ArrayList<String> getConnectedDevicesList() {
        ArrayList<String> devices = new ArrayList<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp()) {
                    for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                        String family = address.getAddress() instanceof Inet4Address ? "inet" : "inet6";
                        String host = address.getAddress().getHostAddress();
                        int scope = host.indexOf('%');
                        devices.add(networkInterface.getIndex() + ": " + networkInterface.getName() + " " + family + " "
                                + (scope > -1 ? host.substring(0, scope) : host) + "/" + address.getNetworkPrefixLength());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return devices;
    }

    private static List<String> getLinkNames() {
        return ShellService.execute("ls /sys/class/net").output;
    }

    private static boolean hasLinkStartingWith(String prefix) {
        for (String linkName : getLinkNames()) {
            if (linkName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
