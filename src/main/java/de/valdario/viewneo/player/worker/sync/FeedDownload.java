/*
 * Loads the live ticker RSS feed for a device and reports the result on the bus. The device comes
 * from the given sync result, or from the stored device when that result holds no data. A feed is
 * fetched only when the device config allows the live ticker and the ticker is active with a
 * non-empty feed. If DeviceService.loadRssData returns no items, loadRssDataWithGoogle is tried
 * next. The loaded feed is stored on the ticker, and a complete or error event carries the device.
 */
package de.valdario.viewneo.player.worker.sync;

import android.content.Context;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;

import de.valdario.viewneo.player.events.feed.FeedDownloadCompleteEvent;
import de.valdario.viewneo.player.events.feed.FeedDownloadErrorEvent;
import de.valdario.viewneo.player.events.feed.FeedDownloadStartedEvent;
import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.exception.NoInternetException;
import de.valdario.viewneo.player.models.exception.ViewneoException;
import de.valdario.viewneo.player.models.feed.RssFeed;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.services.DeviceService;
import de.valdario.viewneo.player.services.http.RequestResult;
import de.valdario.viewneo.player.utilities.Logger;

import java.util.ArrayList;

public class FeedDownload extends BaseDownload {

  private static final String TAG = FeedDownload.class.getSimpleName();

  public FeedDownload(Context context, int timeOut) {
    super(context, timeOut);
  }

  @Override
  void stop() {

  }

  public ArrayList<ViewneoException> start(RequestResult<Device> sResult) {

    ArrayList<ViewneoException> requestExceptions = new ArrayList<>();

    if (isNetworkAvailable()) {

      // use last sync result as source device data (seed data)
      Device srcDevice = null;
      // With a null sResult, srcDevice stays null, so no feed is loaded and the list comes back
      // empty.
      if (sResult != null) {
        srcDevice = sResult.data;
        if (srcDevice == null) {
          // no result -> use the last device information
          srcDevice = mDeviceService.getDevice();
        }
      }

      Logger.d(TAG, "Sync run: Load rss data");

      if (DeviceInfoService.getDeviceConfig().playback.canUseLiveTicker &&
              srcDevice != null &&
              srcDevice.liveTicker != null &&
              srcDevice.liveTicker.isActive &&
              srcDevice.liveTicker.rssFeed != null &&
              !srcDevice.liveTicker.rssFeed.isEmpty()) {

        mBus.post(new FeedDownloadStartedEvent(srcDevice.liveTicker.rssFeed));

        RequestResult<RssFeed> result1 = DeviceService.loadRssData(getContext(), srcDevice, getTimeOut());

        // Did request succeed
        if (result1 != null && result1.data != null && result1.data.items.size() > 0) {
          //noinspection ConstantConditions
          srcDevice.liveTicker.newsFeed = result1.data;
          Logger.i(TAG, "First rss result has " + srcDevice.liveTicker.newsFeed.items.size() + " feeds.");
          mBus.post(new FeedDownloadCompleteEvent(srcDevice));
        } else {
          // Request failed => try it with google
          Logger.w(TAG, "First rss result was not successful");

          RequestResult<RssFeed> result2 = DeviceService.loadRssDataWithGoogle(getContext(), srcDevice, getTimeOut());

          if (result2 != null && result2.data != null && result2.data.items.size() > 0) {
            srcDevice.liveTicker.newsFeed = result2.data;
            Logger.i(TAG, "Second rss result has " + srcDevice.liveTicker.newsFeed.items.size() + " feeds.");
            mBus.post(new FeedDownloadCompleteEvent(srcDevice));
          } else {
            Logger.w(TAG, "Second rss result was not successful");
            // The error event carries the device with no feed set.
            srcDevice.liveTicker.newsFeed = null;
            mBus.post(new FeedDownloadErrorEvent(srcDevice));
          }

          // Only the fallback request's error is checked, and only a timeout or connection error
          // adds NoInternetException; other failures return an empty list.
          if (result2 != null) {
            // Check if error occurred:
            boolean connectionFailed =
                    (
                            result2.error instanceof TimeoutError ||
                                    result2.error instanceof NoConnectionError
                    );

            if (connectionFailed) {
              requestExceptions.add(new NoInternetException());
            }
          }
        }
      }
    } else {
      requestExceptions.add(new NoInternetException());
    }

    // Empty when no feed was requested, when the first request returned items, or when the failure
    // was not a connection problem.
    return requestExceptions;

  }

}
