/*
 * Controls wired networking through the hidden platform EthernetManager and IpConfiguration
 * classes, all reached by reflection, and reads the hardware address through a shell command. The
 * constructor resolves the "ethernet" service and its class once. Each helper checks the service
 * and returns a fixed fallback ("", null, -1 or false) when the service is missing or reflection
 * fails. getNetworkSettings reads the manager's current IpConfiguration and branches on the name
 * of its assignment: STATIC reads the StaticIpConfiguration fields, and DHCP reads fixed eth0
 * system properties. The manager's setEthernetEnabled switches the link, and reconnect uses the
 * inherited lock and handler.
 */
package de.valdario.viewneo.player.services.network.ethernet;

import android.content.Context;
import android.content.Intent;
import android.net.LinkAddress;
import android.os.Build;
import android.os.SystemProperties;

import de.valdario.viewneo.player.broadcastReceiver.ObservableBroadcastReceiver;
import de.valdario.viewneo.player.models.network.NetworkSetting;
import de.valdario.viewneo.player.services.ShellService;
import de.valdario.viewneo.player.services.network.EthernetConfigurationManager;
import de.valdario.viewneo.player.services.shell.ProcessResult;
import de.valdario.viewneo.player.services.shell.commands.NetworkCommands;
import de.valdario.viewneo.player.utilities.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;

public class EthernetLollipopConfigurationManager extends EthernetConfigurationManager {

  private static final String TAG = EthernetLollipopConfigurationManager.class.getSimpleName();
  private Object mEthernetManager;
  private Class<?> mEthernetManagerClass;

  public EthernetLollipopConfigurationManager(Context context) {
    super(context, new EthernetStateStickBroadcastReceiver());
    try {
      mEthernetManager = context.getSystemService("ethernet");
      // If the class lookup fails, the class field stays null while the service may still be set.
      // The helpers' catch blocks then supply their fallback values.
      mEthernetManagerClass = Class.forName("android.net.EthernetManager");
    } catch (Exception e) {
    }
  }

  @Override
  public void enableEthernet() {
    setEthernetEnabled(true);
    // This clears the lock taken by reconnect, so a later reconnect is accepted.
    unlockReconnection();
  }

  @Override
  public void disableEthernet() {
    setEthernetEnabled(false);
  }

  @Override
  public NetworkSetting getNetworkSettings() {
    NetworkSetting networkSetting = new NetworkSetting();
    networkSetting.networkType = NetworkSetting.TYPE_ETHERNET;
    networkSetting.mac = getMACAddress();
    // Any value other than "STATIC" or "DHCP", including the "" returned on failure, leaves only
    // the type and MAC set.
    String ipAssignment = getIpAssignment();
    if(ipAssignment.equals("STATIC")){
      // isStatic is set here because the setting passed in is non-null, so getStaticInfo skips its
      // own default.
      networkSetting.isStatic = true;
      networkSetting = getStaticInfo(networkSetting);
    }
    else if(ipAssignment.equals("DHCP")){
      networkSetting = getDhcpInfo(networkSetting);
    }

    return networkSetting;
  }

  @Override
  public void reconnect() {
    Logger.d(TAG, "Reconnect(): " + (isReconnectionLocked() ? "locked" : "unlocked"));
    // The lock blocks repeated requests until enableEthernet or the catch block below releases it.
    if(!isReconnectionLocked()) {
      lockReconnection();
      try {
        disableEthernet();
        NetworkCommands.resetDhcpSettings();
        // The link stays down for 3000 ms before the inherited reconnect task runs.
        getHandler().postDelayed(mReconnectRunnable, 3000);
      } catch (Exception e) {
        e.printStackTrace();
        unlockReconnection();
      }
    }
  }

  /**
   * Failures are only printed, so the caller cannot tell whether the state changed.
   */
  private void setEthernetEnabled(boolean isEnabled){
    if(mEthernetManager != null){
      try{
        Method setEthernetEnabled = mEthernetManagerClass.getMethod("setEthernetEnabled", boolean.class);
        setEthernetEnabled.invoke(mEthernetManager, isEnabled);
      }
      catch(Exception e){
        e.printStackTrace();
      }
    }
  }

  private NetworkSetting getDhcpInfo(NetworkSetting networkSetting){
    if (networkSetting == null) {
      networkSetting = new NetworkSetting();
      networkSetting.networkType = NetworkSetting.TYPE_ETHERNET;
      networkSetting.isStatic = false;
    }

    try {
      networkSetting.ip = SystemProperties.get("dhcp.eth0.ipaddress", "0.0.0.0");
      networkSetting.setSubnetMask(SystemProperties.get("dhcp.eth0.mask", "0.0.0.0"));
      networkSetting.gateway = SystemProperties.get("dhcp.eth0.gateway", "0.0.0.0");
      networkSetting.dns1 = SystemProperties.get("dhcp.eth0.dns1", "0.0.0.0");
      networkSetting.dns2 = SystemProperties.get("dhcp.eth0.dns2", "0.0.0.0");
    } catch (Exception e) {
      e.printStackTrace();
    }
    return networkSetting;
  }

  /**
   * The static values come from the IpConfiguration returned by getConfiguration. If that is null,
   * invoking getStaticIpConfiguration on it throws, the catch block handles it, and the setting
   * comes back unchanged.
   */
  private NetworkSetting getStaticInfo(NetworkSetting networkSetting){
    if (networkSetting == null) {
      networkSetting = new NetworkSetting();
      networkSetting.networkType = NetworkSetting.TYPE_ETHERNET;
      networkSetting.isStatic = true;
    }
    if(mEthernetManager != null){
      try{
        Class<?> ipConfigurationClass = Class.forName("android.net.IpConfiguration");
        Method getStaticIpConfiguration = ipConfigurationClass.getMethod("getStaticIpConfiguration");
        Object staticIpConfiguration = getStaticIpConfiguration.invoke(getConfiguration());
        // A null static configuration leaves all address fields untouched.
        if(staticIpConfiguration != null){
          Class<?> staticIpConfigurationClass = Class.forName("android.net.StaticIpConfiguration");
          Field StaticIpConfigurationIpAddressField = staticIpConfigurationClass.getField("ipAddress");
          Field StaticIpConfigurationGatewayField = staticIpConfigurationClass.getField("gateway");
          Field StaticIpConfigurationDnsServersField = staticIpConfigurationClass.getField("dnsServers");
          LinkAddress ipAddress = (LinkAddress)StaticIpConfigurationIpAddressField.get(staticIpConfiguration);
          InetAddress gateway = (InetAddress)(StaticIpConfigurationGatewayField.get(staticIpConfiguration));
          ArrayList<InetAddress> dnsServers = (ArrayList<InetAddress>)(StaticIpConfigurationDnsServersField.get(staticIpConfiguration));

          if(ipAddress != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            networkSetting.ip = ipAddress.getAddress().getHostAddress();
            networkSetting.networkPrefixLength = ipAddress.getPrefixLength();
          }
          if(gateway != null) {
            networkSetting.gateway = gateway.getHostAddress();
          }
          // The first server fills dns1 and the second fills dns2. Any further entries are
          // ignored, and an empty list leaves both unset.
          if(dnsServers != null && dnsServers.size() > 0){
            networkSetting.dns1 = dnsServers.get(0).getHostAddress();
            if(dnsServers.size() > 1){
              networkSetting.dns2 = dnsServers.get(1).getHostAddress();
            }
          }

        }

      }
      catch(Exception e){
        e.printStackTrace();
      }
    }
    return networkSetting;
  }

  /**
   * Returns the manager's IpConfiguration object, or null. Callers pass the result straight into
   * reflective calls.
   */
  private Object getConfiguration(){
    if(mEthernetManager != null){
      try{
        Method method = mEthernetManagerClass.getMethod("getConfiguration");
        return method.invoke(mEthernetManager);
      }
      catch(Exception e){
        e.printStackTrace();
      }
    }
    return null;
  }

  /**
   * Returns the assignment enum's toString, such as "STATIC" or "DHCP". A null configuration or a
   * null result throws inside the try block and yields "".
   */
  private String getIpAssignment(){
    if(mEthernetManager != null){
      try{
        Class<?> ipConfigurationClass = Class.forName("android.net.IpConfiguration");
        Method getIpAssignment = ipConfigurationClass.getMethod("getIpAssignment");
        return getIpAssignment.invoke(getConfiguration()).toString();
      }
      catch(Exception e){
        e.printStackTrace();
      }
    }
    return "";
  }

  /**
   * Returns the manager's raw value, or -1 when the manager is missing or the call fails.
   */
  public int getEthernetConnectState(){
    if(mEthernetManager != null){
      try{
        Method getConnectState = mEthernetManagerClass.getMethod("getEthernetConnectState");
        return (Integer)(getConnectState.invoke(mEthernetManager));
      }
      catch(Exception e){
        e.printStackTrace();
      }
    }
    return -1;
  }

  /**
   * Returns the raw interface state in the same way, with -1 as the fallback.
   */
  public int getEthernetInterfaceState(){
    if(mEthernetManager != null){
      try{
        Method getEthernetIfaceState = mEthernetManagerClass.getMethod("getEthernetIfaceState");
        return (Integer)(getEthernetIfaceState.invoke(mEthernetManager));
      }
      catch(Exception e){
        e.printStackTrace();
      }
    }
    return -1;
  }

  public boolean isAvailable(){
    if(mEthernetManager != null){
      try{
        Method isAvailable = mEthernetManagerClass.getMethod("isAvailable");
        return (Boolean)(isAvailable.invoke(mEthernetManager));
      }
      catch(Exception e){
        e.printStackTrace();
      }
    }
    return false;
  }

  private String getMACAddress(){
    String linkName = NetworkCommands.getEthernetLinkName();
    ProcessResult cmdResult = ShellService.execute("cat /sys/class/net/" + linkName + "/address");
    return cmdResult.output.size() > 0 ? cmdResult.output.get(0) : "0.0.0.0";
  }

  @Override
  public void onReceive(Context context, ObservableBroadcastReceiver sender, Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      boolean isEthernetStateChanged = action.equals("android.net.ethernet.ETHERNET_STATE_CHANGED");
      boolean isInterfaceStateChanged = action.equals("android.net.ethernet.ETHERNET_IFACE_STATE_CHANGED");
      if (getListener() != null) {
        if (isEthernetStateChanged) {
          int ethernetState = intent.getIntExtra("ethernet_state", 0);
          getListener().onEthernetStateChanged(ethernetState);
        }
        if (isInterfaceStateChanged) {
          // Only an extra of exactly 1 counts as link up. A missing extra reads as down.
          boolean isLinkUp = intent.getIntExtra("ethernet_iface_state", 0) == 1;
          getListener().onInterfaceStateChanged(isLinkUp);
        }
      }
    }
  }
}
