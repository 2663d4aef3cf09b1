/*
 * Builds one filter holding two ethernet actions, the state-changed action and a plain
 * state-change action. EthernetNecConfigurationManager handles both alike and reads only their
 * "ethernet_state" extra.
 */
package de.valdario.viewneo.player.services.network.ethernet;

import android.content.IntentFilter;

/**
 * Ethernet Broadcast Receiver for NEC devices
 */
class EthernetStateNecBroadcastReceiver extends EthernetStateBroadcastReceiver {
  private static final String ACTION_ETHERNET_STATE_CHANGED = "android.net.ethernet.ETHERNET_STATE_CHANGED";
  private static final String ACTION_STATE_CHANGE = "android.net.ethernet.STATE_CHANGE";

  public EthernetStateNecBroadcastReceiver() {
    super();
    IntentFilter intentFilter = new IntentFilter(ACTION_ETHERNET_STATE_CHANGED);
    intentFilter.addAction(ACTION_STATE_CHANGE);

    setIntentFilter(intentFilter);
  }


}
