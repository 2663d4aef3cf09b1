/*
 * Reads and applies the wired network setup by running shell commands, most of them as root,
 * rather than through a platform Ethernet API. getNetworkSettings builds a NetworkSetting from the
 * active network type, the NetworkCommands helpers and inherited DNS and MAC helpers.
 * setNetworkSettings rewrites proxy redirection rules, the address, the default route and the DNS
 * properties on the interface that getConnectionName finds. reconnect cycles the link down and up.
 * No fields hold state, so every call reads the system again.
 */
package de.valdario.viewneo.player.services.network.ethernet;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;

import de.valdario.viewneo.player.broadcastReceiver.ObservableBroadcastReceiver;
import de.valdario.viewneo.player.models.network.NetworkSetting;
import de.valdario.viewneo.player.services.ShellService;
import de.valdario.viewneo.player.services.network.EthernetConfigurationManager;
import de.valdario.viewneo.player.services.shell.commands.NetworkCommands;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

public class DefaultEthernetConfigurationManager extends EthernetConfigurationManager {

    private static final String TAG = DefaultEthernetConfigurationManager.class.getSimpleName();

    /**
     * No broadcast receiver is passed to the base class, and onReceive is empty, so this manager
     * does not react to events.
     */
    public DefaultEthernetConfigurationManager(Context context) {
        super(context);
    }

    @Override
    protected void enableEthernet() {
        NetworkCommands.enableEthernet();
    }

    @Override
    public void disableEthernet() {
        NetworkCommands.disableEthernet();
    }

    @Override
    public NetworkSetting getNetworkSettings() {
        NetworkSetting networkSetting = new NetworkSetting();
        int networkType = getNetworkType();
        // Both mobile types are reported as TYPE_MOBILE, and only an IP address is filled in,
        // taken from the interface scan rather than from the shell helpers.
        if (networkType == ConnectivityManager.TYPE_MOBILE || networkType == ConnectivityManager.TYPE_MOBILE_DUN) {
            networkSetting.networkType = ConnectivityManager.TYPE_MOBILE;
            networkSetting.ip = getExternalIpAddress();
            return networkSetting;
        } else if (networkType > -1) {
            // Only Ethernet gets a MAC address; other non-negative types get the remaining fields
            // without one.
            if (networkType == ConnectivityManager.TYPE_ETHERNET) {
                networkSetting.mac = getMacAddress(NetworkCommands.getEthernetLinkName());
            }
            networkSetting.networkType = networkType;
            networkSetting.ip = NetworkCommands.getIp();
            networkSetting.setSubnetMask(NetworkCommands.getSubnetMask());
            networkSetting.gateway = NetworkCommands.getGatewayIp();
            networkSetting.dns1 = getDns1();
            networkSetting.dns2 = getDns2();
            return networkSetting;
        }
        // A negative type means there is no active network, so the result carries TYPE_NONE and no
        // addresses.
        networkSetting.networkType = NetworkSetting.TYPE_NONE;
        return networkSetting;
    }

    @Override
    public void reconnect() {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one; enableEthernet runs about 3000 ms after the link is taken down and DHCP state
        // is reset.
        Handler handler = new Handler();
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                enableEthernet();
            }
        };
        disableEthernet();
        NetworkCommands.resetDhcpSettings();
        handler.postDelayed(r, 3000);
    }

    /**
     * Does nothing when the setting is null or getConnectionName returns an empty string.
     */
    public void setNetworkSettings(NetworkSetting networkSetting) {
        if (networkSetting != null) {
            String ethernetLinkName = getConnectionName();
            if (ethernetLinkName != null && !ethernetLinkName.isEmpty()) {
                // A valid proxy with a positive port sends outgoing TCP to ports 80 and 443 on the
                // link through DNAT to proxy:port, and each such call appends two rules; otherwise
                // the whole nat OUTPUT chain is flushed.
                if (isIpAddress(networkSetting.proxy) && networkSetting.proxyPort > 0) {
                    String proxy = networkSetting.proxy;
                    int proxyPort = networkSetting.proxyPort;
                    ShellService.executeAsRoot("iptables -t nat -A OUTPUT -p tcp -o " + ethernetLinkName + " --dport 80 -j DNAT --to " + proxy + ":" + proxyPort);
                    ShellService.executeAsRoot("iptables -t nat -A OUTPUT -p tcp -o " + ethernetLinkName + " --dport 443 -j DNAT --to " + proxy + ":" + proxyPort);
                } else {
                    ShellService.executeAsRoot("iptables -t nat -F OUTPUT");
                }
                if (networkSetting.isStatic) {
                    // The current address and prefix are read before the link goes down, then
                    // deleted, so the old address does not stay next to the new one.
                    String currentIp = NetworkCommands.getIpAndNetworkPrefixLength();
                    NetworkCommands.disableEthernet();
                    if (currentIp != null && !currentIp.isEmpty()) {
                        ShellService.executeAsRoot("ip addr del " + currentIp + " dev " + ethernetLinkName);
                    }
                    if (isIpAddress(networkSetting.ip) && networkSetting.networkPrefixLength > 0) {
                        ShellService.executeAsRoot("ip addr add " + networkSetting.ip + "/" + networkSetting.networkPrefixLength + " dev " + ethernetLinkName);
                    }
                    NetworkCommands.enableEthernet();
                    if (isIpAddress(networkSetting.gateway)) {
                        ShellService.executeAsRoot("ip route add default via " + networkSetting.gateway + " dev " + ethernetLinkName);
                    }
                    if (isIpAddress(networkSetting.dns1)) {
                        ShellService.executeAsRoot("setprop net.dns1 " + networkSetting.dns1);
                        if (isIpAddress(networkSetting.dns2)) {
                            ShellService.executeAsRoot("setprop net.dns2 " + networkSetting.dns2);
                        }
                    }
                } else {
                    NetworkCommands.disableEthernet();
                    ShellService.executeAsRoot("setprop net.dns1 8.8.8.8");
                    NetworkCommands.enableEthernet();
                    ShellService.executeAsRoot("netcfg " + ethernetLinkName + " dhcp");
                }
            }
        }
    }

    private static boolean isIpAddress(String value) {
        return value != null && value.matches("[0-9A-Fa-f:.]+");
    }

    private String getExternalIpAddress() {
        try {
            Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaceEnumeration.hasMoreElements()) {
                Enumeration<InetAddress> inetAddressEnumeration = networkInterfaceEnumeration.nextElement().getInetAddresses();
                while (inetAddressEnumeration.hasMoreElements()) {
                    InetAddress inetAddress = inetAddressEnumeration.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return "0.0.0.0";
    }

    /**
     * For each line without " lo ", takes the token after the first token that holds a colon; for
     * example, tokens ["3:", "x"] give "x". The last matching line wins, and "" is returned when
     * nothing matches.
     */
    private String getConnectionName() {
        String ethernetLinkName = "";
        ArrayList<String> devices = NetworkCommands.getConnectedDevicesList();
        for (String device : devices) {
            if (!device.contains(" lo ")) {
                String[] deviceParts = device.split(" ");
                for (int i = 0; i < deviceParts.length; i++) {
                    String deviceName = deviceParts[i];
                    if (deviceName.contains(":")) {
                        if (i < deviceParts.length - 1) {
                            ethernetLinkName = deviceParts[i + 1];
                        }
                        break;
                    }
                }
            }
        }
        return ethernetLinkName;
    }

    @Override
    public void onReceive(Context context, ObservableBroadcastReceiver source, Intent intent) { }
}
