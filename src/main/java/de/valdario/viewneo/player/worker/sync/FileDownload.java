/*
 * Downloads all media files for a device through the shared PlaylistService. It uses the device
 * from a successful sync result, or else the stored device, and saves the server time only after a
 * successful sync. stop cancels the running download.
 */
package de.valdario.viewneo.player.worker.sync;

import android.content.Context;

import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.exception.NoInternetException;
import de.valdario.viewneo.player.models.exception.ViewneoException;
import de.valdario.viewneo.player.services.PlaylistService;
import de.valdario.viewneo.player.services.TimeService;
import de.valdario.viewneo.player.services.http.RequestResult;

import java.util.ArrayList;

public class FileDownload extends BaseDownload {

  private static final String TAG = FileDownload.class.getSimpleName();
  private final PlaylistService mPlaylistService = PlaylistService.getInstance();

  public FileDownload(Context context, int timeOut) {
    super(context, timeOut);
  }

  @Override
  void stop() {
    mPlaylistService.stopDownload();
  }

  public ArrayList<ViewneoException> start(RequestResult<Device> sResult) {

    ArrayList<ViewneoException> requestExceptions = new ArrayList<>();

    if (isNetworkAvailable()) {

      boolean firstSyncWasSuccessful = false;

      Device device;

      // Use the sync result if it succeeded, otherwise the last saved device

      if (sResult != null) {
        // Success needs both no error and data; otherwise the stored device is used, and that
        // device may be null.
        if (sResult.error == null && sResult.data != null) {
          // success
          firstSyncWasSuccessful = true;
          device = sResult.data;
        } else {
          // failure
          device = mDeviceService.getDevice();
        }
      } else {
        // failure
        device = mDeviceService.getDevice();
      }

      if (device != null) {

        // Server time comes only from fresh sync data, never from the stored device.
        if (firstSyncWasSuccessful) {
          // was successful
          TimeService.saveServerTime(device.synchronizedAt);
        }

        mPlaylistService.downloadAllMediaFiles(getContext(), device);
      }
    } else {
      requestExceptions.add(new NoInternetException());
    }

    // Holds an entry only when there was no network; download failures do not appear here.
    return requestExceptions;

  }
}
