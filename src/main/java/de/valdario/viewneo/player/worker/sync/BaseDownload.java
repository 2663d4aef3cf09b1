/*
 * Shared base for the sync download steps. It holds the context, a per-request timeout, the device
 * service and the UI event bus, plus a connectivity check.
 */
package de.valdario.viewneo.player.worker.sync;

import android.content.Context;

import de.valdario.viewneo.player.events.UiBus;
import de.valdario.viewneo.player.services.DeviceService;
import de.valdario.viewneo.player.services.NetworkService;

import org.greenrobot.eventbus.EventBus;

abstract class BaseDownload {

  private final Context mContext;
  private final int mTimeOut;
  final DeviceService mDeviceService;
  final EventBus mBus = UiBus.getInstance();

  BaseDownload(Context context, int timeOut) {
    mContext = context;
    mDeviceService = DeviceService.getInstance();
    mTimeOut = timeOut;
  }

  Context getContext() {
    return mContext;
  }

  int getTimeOut() {
    return mTimeOut;
  }

  /**
   * Queried on each call, so a subclass sees the connection state at the moment it starts.
   */
  boolean isNetworkAvailable() {
    NetworkService networkService = NetworkService.getInstance(mContext);
    return networkService.isNetworkConnected();
  }

  /**
   * Stops any running work of this download.
   */
  abstract void stop();
}
