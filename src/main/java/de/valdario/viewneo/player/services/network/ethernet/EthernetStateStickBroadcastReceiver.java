/*
 * Builds one filter matching both the interface-state and the ethernet-state actions. The
 * onReceive methods of EthernetJellyBeanConfigurationManager and
 * EthernetLollipopConfigurationManager compare against these same literal strings to tell the two
 * actions apart.
 */
package de.valdario.viewneo.player.services.network.ethernet;

import android.content.IntentFilter;

/**
 * Ethernet Broadcast Receiver for ethernet and interface state changes
 */
class EthernetStateStickBroadcastReceiver extends EthernetStateBroadcastReceiver {
  public static final String ACTION_ETHERNET_STATE_CHANGED = "android.net.ethernet.ETHERNET_STATE_CHANGED";
  public static final String ACTION_IFACE_STATE_CHANGED = "android.net.ethernet.ETHERNET_IFACE_STATE_CHANGED";

  public EthernetStateStickBroadcastReceiver() {
    super();
    IntentFilter intentFilter = new IntentFilter(ACTION_IFACE_STATE_CHANGED);
    intentFilter.addAction(ACTION_ETHERNET_STATE_CHANGED);
    setIntentFilter(intentFilter);
  }
}
