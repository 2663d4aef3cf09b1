/*
 * Registers for a single ethernet-state action whose name differs from the actions used by the
 * other receivers in this package. The constructor builds this filter once.
 */
package de.valdario.viewneo.player.services.network.ethernet;

import android.content.IntentFilter;

/**
 * Ethernet Broadcast Receiver for AOpen devices
 */
class EthernetStateAOpenBroadcastReceiver extends EthernetStateBroadcastReceiver {

  private static final String ACTION_ETHERNET_STATE_CHANGED_AOPEN = "android.net.ethernet.ETH_STATE_CHANGED";

  public EthernetStateAOpenBroadcastReceiver() {
    super();
    
    IntentFilter intentFilter = new IntentFilter(ACTION_ETHERNET_STATE_CHANGED_AOPEN);
    setIntentFilter(intentFilter);
  }
}
