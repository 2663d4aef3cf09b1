/*
 * Reads and toggles wired networking through a hidden platform ethernet manager, which is reached
 * only by reflection, and uses shell commands to switch the link. The constructor looks up the
 * "ethernet" system service and its class once. Each reflective helper checks the service for null
 * and falls back to a fixed value when the lookup or the call fails, so callers get no exception.
 * getNetworkSettings picks its source from a system setting: static values come from
 * Settings.System keys, and DHCP values come from system properties keyed by the interface name.
 * reconnect takes the inherited reconnection lock, and enableEthernet or a failure releases it.
 */
package de.valdario.viewneo.player.services.network.ethernet;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import de.valdario.viewneo.player.broadcastReceiver.ObservableBroadcastReceiver;
import de.valdario.viewneo.player.models.network.NetworkSetting;
import de.valdario.viewneo.player.services.network.EthernetConfigurationManager;
import de.valdario.viewneo.player.services.shell.commands.NetworkCommands;
import de.valdario.viewneo.player.utilities.Logger;

import java.lang.reflect.Method;

public class EthernetJellyBeanConfigurationManager extends EthernetConfigurationManager {

  private static final String TAG = EthernetJellyBeanConfigurationManager.class.getSimpleName();
  private Object mEthernetManager;
  private Class<?> mEthernetManagerClass;

  public EthernetJellyBeanConfigurationManager(Context context) {
    // This receiver listens for both the ethernet-state action and the interface-state action that
    // onReceive tells apart.
    super(context, new EthernetStateStickBroadcastReceiver());
    // Failures are swallowed here and can leave either field null. The helpers then return their
    // fallback values, either through their null check or through their own catch block.
    try {
      mEthernetManager = context.getSystemService("ethernet");
      mEthernetManagerClass = Class.forName("android.net.ethernet.EthernetManager");
    } catch (Exception e) {
    }
  }

  @Override
  public void enableEthernet() {
    NetworkCommands.enableEthernet();
    // This clears the lock that reconnect sets, so the next reconnect request can run.
    unlockReconnection();
  }

  @Override
  public void disableEthernet() {
    NetworkCommands.disableEthernet();
  }

  /**
   * Any nonzero interface state reported by the manager counts as enabled. A missing manager or a
   * failed call gives false.
   */
  public boolean isEthernetEnabled(){
    if(mEthernetManager != null){
      try{
        Method getEthernetIfaceState = mEthernetManagerClass.getMethod("getEthernetIfaceState");
        int state = (Integer)getEthernetIfaceState.invoke(mEthernetManager);
        return state != 0;
      }
      catch(Exception e){
        e.printStackTrace();
      }
    }

    return false;
  }

  private String getMACAddress() {
    if(mEthernetManager != null){
      try{
        Method getEthernetIfaceState = mEthernetManagerClass.getMethod("getEthernetHwaddr", String.class);
        String interfaceName = getInterfaceName();
        return (String)getEthernetIfaceState.invoke(mEthernetManager, interfaceName);
      }
      catch(Exception e){
        e.printStackTrace();
      }
    }

    return "0.0.0.0";
  }

  /**
   * Returns "" on failure. That empty name then produces property keys such as "dhcp..ipaddress"
   * in getDhcpInfo.
   */
  private String getInterfaceName(){
    if(mEthernetManager != null){
      try{
        Method getEthernetIfaceName = mEthernetManagerClass.getMethod("getEthernetIfaceName");
        return (String)(getEthernetIfaceName.invoke(mEthernetManager));
      }
      catch(Exception e){
        e.printStackTrace();
      }
    }

    return "";
  }

  /**
   * Reads "dhcp.<iface>.ipaddress", ".mask", ".gateway", ".dns1" and ".dns2" through
   * SystemProperties.get(String), called by reflection. For an interface named eth0, the IP key is
   * "dhcp.eth0.ipaddress". If a call throws partway, the fields set before it keep their new
   * values and the rest stay as they were.
   */
  private NetworkSetting getDhcpInfo(NetworkSetting networkSetting){
    // A null argument produces a fresh DHCP ethernet setting, so callers may pass null.
    if (networkSetting == null) {
      networkSetting = new NetworkSetting();
      networkSetting.networkType = NetworkSetting.TYPE_ETHERNET;
      networkSetting.isStatic = false;
    }
    String name = getInterfaceName();

    try {
      Class cl = Class.forName("android.os.SystemProperties");
      Method method = cl.getMethod("get", new Class[] { String.class });
      networkSetting.ip = (String)method.invoke(null, new Object[]{"dhcp." + name + ".ipaddress"});
      networkSetting.setSubnetMask((String)method.invoke(null, new Object[]{"dhcp." + name + ".mask"}));
      networkSetting.gateway = (String)method.invoke(null, new Object[]{"dhcp." + name + ".gateway"});
      networkSetting.dns1 = (String)method.invoke(null, new Object[]{"dhcp." + name + ".dns1"});
      networkSetting.dns2 = (String)method.invoke(null, new Object[]{"dhcp." + name + ".dns2"});
    } catch (Exception e) {
      e.printStackTrace();
    }
    return networkSetting;
  }

  /**
   * The address, mask and gateway come from Settings.System keys, and a missing key leaves that
   * field null. DNS comes from the inherited getDns1 and getDns2 instead.
   */
  private NetworkSetting getStaticInfo(NetworkSetting networkSetting){
    ContentResolver contentResolver = getContext().getContentResolver();
    if (networkSetting == null) {
      networkSetting = new NetworkSetting();
      networkSetting.networkType = NetworkSetting.TYPE_ETHERNET;
      networkSetting.isStatic = true;
    }
    networkSetting.ip = Settings.System.getString(contentResolver, "ethernet_static_ip");
    networkSetting.setSubnetMask(Settings.System.getString(contentResolver, "ethernet_static_netmask"));
    networkSetting.gateway = Settings.System.getString(contentResolver, "ethernet_static_gateway");
    networkSetting.dns1 = getDns1();
    networkSetting.dns2 = getDns2();
    return networkSetting;
  }

  @Override
  public NetworkSetting getNetworkSettings() {
    NetworkSetting networkSetting = new NetworkSetting();
    networkSetting.networkType = NetworkSetting.TYPE_ETHERNET;
    networkSetting.mac = getMACAddress();
    // Only the value 1 selects static mode. A missing key defaults to 0, and it falls through to
    // DHCP like any other value.
    int isStatic = Settings.System.getInt(getContext().getContentResolver(), "ethernet_use_static_ip", 0);
    if(isStatic == 1){
      networkSetting = getStaticInfo(networkSetting);
      // isStatic is set here because the setting passed in is non-null, so getStaticInfo never
      // applies its own default.
      networkSetting.isStatic = true;
    }
    else{
      networkSetting = getDhcpInfo(networkSetting);
    }

    return networkSetting;
  }

  @Override
  public void reconnect() {
    Logger.d(TAG, "Reconnect(): " + (isReconnectionLocked() ? "locked" : "unlocked"));
    // The lock stops overlapping requests from restarting the cycle. It stays held until
    // enableEthernet or the catch block below clears it.
    if(!isReconnectionLocked()) {
      lockReconnection();
      try {
        disableEthernet();
        NetworkCommands.resetDhcpSettings();
        // The link stays down for 3000 ms before the inherited reconnect task runs.
        getHandler().postDelayed(mReconnectRunnable, 3000);
      } catch (Exception e) {
        e.printStackTrace();
        // Releasing the lock after a failure lets a later reconnect try again.
        unlockReconnection();
      }
    }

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
          // Only an extra of exactly 1 counts as link up. A missing extra defaults to 0 and reads
          // as down.
          boolean isLinkUp = intent.getIntExtra("ethernet_iface_state", 0) == 1;
          getListener().onInterfaceStateChanged(isLinkUp);
        }
      }
    }
  }
}
