/*
 * Holds the IntentFilter that each subclass builds in its constructor, so the code that registers
 * a receiver can ask which actions it needs. The setter is package-private, and the filter stays
 * null until a subclass sets it.
 */
package de.valdario.viewneo.player.services.network.ethernet;

import android.content.IntentFilter;

import de.valdario.viewneo.player.broadcastReceiver.ObservableBroadcastReceiver;

/**
 * Abstract Base Class for Ethernet-Broadcast-Receiver.
 */
public abstract class EthernetStateBroadcastReceiver extends ObservableBroadcastReceiver {
  private IntentFilter mIntentFilter;

  public EthernetStateBroadcastReceiver() {
    super();
  }

  public IntentFilter getIntentFilter() {
    return mIntentFilter;
  }

  void setIntentFilter(IntentFilter intentFilter) {
    this.mIntentFilter = intentFilter;
  }
}
