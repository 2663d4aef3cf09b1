/*
 * Runs the device sync request and turns its outcome into a list of exceptions and bus events.
 * start refreshes the device info and can zero its update time to force a sync. It then posts a
 * start event and calls DeviceService.loadSyncData. On success it posts the completion event with
 * the data. On failure it maps the response's exception name, the Volley error type and the HTTP
 * status to exception objects and posts a NetworkErrorEvent. The raw result is kept so
 * getSyncResult can hand it on.
 */
package de.valdario.viewneo.player.worker.sync;

import android.content.Context;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import de.valdario.viewneo.player.events.UiBus;
import de.valdario.viewneo.player.events.device.DeviceIsUpToDateEvent;
import de.valdario.viewneo.player.events.device.DownloadSyncDataCompleteEvent;
import de.valdario.viewneo.player.events.device.DownloadSyncDataStartEvent;
import de.valdario.viewneo.player.events.logging.NetworkErrorEvent;
import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.cloud.DeviceAdvanced;
import de.valdario.viewneo.player.models.exception.DeviceIsNotActivatedException;
import de.valdario.viewneo.player.models.exception.DeviceIsUpToDateException;
import de.valdario.viewneo.player.models.exception.DeviceNotFoundException;
import de.valdario.viewneo.player.models.exception.NoInternetException;
import de.valdario.viewneo.player.models.exception.PageNotFoundException;
import de.valdario.viewneo.player.models.exception.ServerErrorException;
import de.valdario.viewneo.player.models.exception.UnknownErrorException;
import de.valdario.viewneo.player.models.exception.ViewneoException;
import de.valdario.viewneo.player.services.DeviceService;
import de.valdario.viewneo.player.services.http.RequestResult;
import de.valdario.viewneo.player.utilities.LocalEventLogger;
import de.valdario.viewneo.player.utilities.Logger;

import java.util.ArrayList;

import org.joda.time.LocalDateTime;

public class DeviceDownload extends BaseDownload {

  private static final String TAG = DeviceDownload.class.getSimpleName();

  private final LocalEventLogger mLocalEventLogger;
  private RequestResult<Device> mSyncResult;

  public DeviceDownload(Context context, int timeOut) {
    super(context, timeOut);
    mLocalEventLogger = LocalEventLogger.getInstance(context, UiBus.getInstance());
  }

  @Override
  void stop() {

  }

  public ArrayList<ViewneoException> start(boolean isForcedSync) {

    ArrayList<ViewneoException> requestExceptions = new ArrayList<>();
    // Cleared first, so a run without network leaves getSyncResult returning null instead of an
    // earlier result.
    mSyncResult = null;

    // Old log files are pruned on every run, even when there is no network.
    mLocalEventLogger.deleteOldLogFiles(getContext());

    DeviceAdvanced device = DeviceService.updateDeviceInfo(getContext(), mDeviceService.getDevice());
    // A null device still gets a blank DeviceAdvanced, so the request can be built.
    if (device == null) {
      device = new DeviceAdvanced();
    }

    if (isForcedSync) {
      // A forced sync sends the epoch as updatedAt instead of the device's stored update time.
      device.updatedAt = new LocalDateTime(0);
    }

    if (isNetworkAvailable()) {

      Logger.d(TAG, "Sync run: Load sync data");
      mBus.post(new DownloadSyncDataStartEvent());

      mSyncResult = DeviceService.loadSyncData(getContext(), device, getTimeOut());

      // Check if errors occurred and add them to requestExceptions list
      VolleyError volleyError = mSyncResult.error;
      Logger.d(TAG, "start() called with: volleyError = [" + volleyError + "]");

      // A null Volley error is the only success signal; mSyncResult.data is posted as it is.
      if (volleyError == null) {
        // Request succeeded
        mBus.post(new DownloadSyncDataCompleteEvent(mSyncResult.data));
      } else {

        // check if response error was set
        ViewneoException viewneoException = mSyncResult.exception;

        // Add viewneoException from response to request exceptions list
        if (viewneoException != null) {
          String exception = viewneoException.exception;

          Logger.w(TAG, "Sync exception: " + exception);

          if (exception != null) {
            // Only these three exception names are mapped; any other name adds nothing here and
            // can end as UnknownErrorException below.
            switch (exception) {
              case "DeviceNotFoundException":
                requestExceptions.add(new DeviceNotFoundException(device));
                break;
              case "DeviceIsNotActivatedException":
                requestExceptions.add(new DeviceIsNotActivatedException());
                break;
              case "DeviceIsAlreadyUpToDateException":
                requestExceptions.add(new DeviceIsUpToDateException());
                break;
            }
          }
        } else {
          Logger.w(TAG, "Sync exception: UnknownErrorException");
        }

        // no connection or time out
        if (volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError) {
          if (volleyError instanceof NoConnectionError && "Connection reset by peer".equals(volleyError.getMessage())) {
            // A reset connection is reported as an unknown error
            requestExceptions.add(new UnknownErrorException());
          } else {
            requestExceptions.add(new NoInternetException());
          }
        } else if (volleyError.networkResponse != null) {

          // no exception in response set
          int viewneoExceptionCode = -1;
          if (viewneoException != null) {
            viewneoExceptionCode = viewneoException.code;
          }

          // The status code is mapped only when it differs from the exception code in the body, so
          // the same error is not counted twice; -1 stands for no body exception. With -1 and a
          // status equal to ServerErrorException.EXCEPTION_CODE, ServerErrorException is added.
          if (volleyError.networkResponse.statusCode != viewneoExceptionCode) {
            // check http status code for further info

            switch (volleyError.networkResponse.statusCode) {
              case PageNotFoundException.EXCEPTION_CODE:
                requestExceptions.add(new PageNotFoundException());
                break;
              case ServerErrorException.EXCEPTION_CODE:
                requestExceptions.add(new ServerErrorException());
                break;
            }
          }
        }

        // Makes every failed request report at least one exception.
        if (requestExceptions.size() == 0) {
          // nothing set: add unknown exception
          requestExceptions.add(new UnknownErrorException());
        }

        NetworkErrorEvent networkErrorEvent = new NetworkErrorEvent(volleyError, requestExceptions);
        mBus.post(networkErrorEvent);
      }
    } else {
      requestExceptions.add(new NoInternetException());
    }

    for (ViewneoException exception : requestExceptions) {
      // Each exception's own event is posted as well, except DeviceIsUpToDateEvent. This also
      // covers the no-network case.
      if (exception.getExceptionEvent() != null && !(exception.getExceptionEvent() instanceof DeviceIsUpToDateEvent)) {
        mBus.post(exception.getExceptionEvent());
      }
    }

    // Empty only when the request succeeded.
    return requestExceptions;
  }

  public RequestResult<Device> getSyncResult() {
    return mSyncResult;
  }

}
