/*
 * Manages wired networking with a platform EthernetManager that comes from a static getInstance
 * call, and uses shell commands to switch the link. Settings come from the manager's saved
 * configuration, wrapped in EthernetDevInfo. When that configuration has no IP address, the
 * current values come from shell queries instead. Unlike the other managers, reconnect takes no
 * lock and waits 5000 ms, and every received broadcast is forwarded as an ethernet state change.
 */
package de.valdario.viewneo.player.services.network.ethernet;

import android.content.Context;
import android.content.Intent;

import de.valdario.viewneo.player.broadcastReceiver.ObservableBroadcastReceiver;
import de.valdario.viewneo.player.models.network.NetworkSetting;
import de.valdario.viewneo.player.services.network.EthernetConfigurationManager;
import de.valdario.viewneo.player.services.shell.commands.NetworkCommands;
import de.valdario.viewneo.player.utilities.Logger;

import java.lang.reflect.Method;

public class EthernetNecConfigurationManager extends EthernetConfigurationManager implements ObservableBroadcastReceiver.ReceiveListener {

  private static final String TAG = EthernetNecConfigurationManager.class.getSimpleName();
  private Class<?> mEthernetManagerClass;
  private Object mEthernetManager;

  public EthernetNecConfigurationManager(Context context) {
    super(context, new EthernetStateNecBroadcastReceiver());
    try{
      mEthernetManager = context.getSystemService("ethernet");
      mEthernetManagerClass = Class.forName("android.net.ethernet.EthernetManager");
      Method getInstance = mEthernetManagerClass.getDeclaredMethod("getInstance");
      // When getInstance succeeds, its result replaces the service object. If any step throws,
      // whatever was assigned before it is kept.
      mEthernetManager = getInstance.invoke(null);
    }
    catch(Exception e){
    }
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
    networkSetting.networkType = NetworkSetting.TYPE_ETHERNET;
    EthernetDevInfo infoDev = new EthernetDevInfo(getSavedConfig());
    networkSetting.mac = getMacAddress(NetworkCommands.getEthernetLinkName());
    // Connect mode 0 is treated as static, and any other value as DHCP.
    networkSetting.isStatic = infoDev.getConnectModeInt() == 0;
      String ip = infoDev.getIpAddress();
    // A null or empty saved IP falls back to the current values from shell commands and the
    // inherited DNS getters.
    if(ip == null || ip.isEmpty()){
      networkSetting.ip = NetworkCommands.getIp();
      networkSetting.setSubnetMask(NetworkCommands.getSubnetMask());
      networkSetting.gateway = NetworkCommands.getGatewayIp();
      networkSetting.dns1 = getDns1();
      networkSetting.dns2 = getDns2();
    }
    else {
      networkSetting.ip = ip;
      networkSetting.setSubnetMask(infoDev.getNetMask());
      networkSetting.gateway = infoDev.getGateway();
      // Only one DNS server comes from the saved configuration, so dns2 stays unset in this
      // branch.
      networkSetting.dns1 = infoDev.getDnsAddr();
    }


    return networkSetting;
  }

  @Override
  public void reconnect() {
    Logger.d(TAG, "Reconnect()");
    try {
      disableEthernet();
      NetworkCommands.resetDhcpSettings();
      // With no lock, each call disables the link again and posts another task 5000 ms later.
      getHandler().postDelayed(mReconnectRunnable, 5000);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onReceive(Context context, ObservableBroadcastReceiver sender, Intent intent) {
    // Both registered actions are handled alike. A missing extra is reported as 4.
    final int state = intent.getIntExtra("ethernet_state", 4);
    Logger.d(TAG, "received state: " + state);

    if(getListener() != null){
      getListener().onEthernetStateChanged(state);
    }
  }

  /**
   * Returns null when the manager is unavailable or the call fails. The result goes straight into
   * the EthernetDevInfo constructor.
   */
  private Object getSavedConfig(){
    if(mEthernetManager != null){
      try{
        Method getSavedConfig = mEthernetManagerClass.getMethod("getSavedConfig");
        return getSavedConfig.invoke(mEthernetManager);
      }
      catch(Exception e){
        e.printStackTrace();
      }
    }
    return null;
  }
}
