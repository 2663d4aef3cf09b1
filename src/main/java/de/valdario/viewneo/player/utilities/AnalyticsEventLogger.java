/*
 * Forwards analytics events from the event bus to the analytics service, as a single shared
 * instance. It subscribes itself to the bus in its constructor. Each AnalyticsEvent is handled on
 * a background thread, and its info is sent to the service together with the stored context.
 * Events that carry no info are dropped.
 */
package de.valdario.viewneo.player.utilities;

import android.annotation.SuppressLint;
import android.content.Context;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.services.AnalyticsService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AnalyticsEventLogger extends EventLogger {

  @SuppressLint("StaticFieldLeak")
  private static AnalyticsEventLogger sInstance;

  private static final String TAG = AnalyticsEventLogger.class.getSimpleName();

  private final AnalyticsService mAnalyticsService;

  private AnalyticsEventLogger(Context context, EventBus bus, AnalyticsService analyticsService) {
    super(context, bus);

    mAnalyticsService = analyticsService;

    // Subscribing here means events arrive as soon as the instance exists.
    bus.register(this);
  }

  public static AnalyticsEventLogger getInstance(Context context, EventBus bus,
                                                 AnalyticsService analyticsService) {
    // The arguments are used only on the first call; later calls return the existing instance.
    if (sInstance == null) {
      sInstance = new AnalyticsEventLogger(context, bus, analyticsService);
    }
    return sInstance;
  }

  @SuppressWarnings("UnusedDeclaration")
  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onAnalyticsEvent(AnalyticsEvent event) {
    AnalyticsInfo analyticsInfo = event.getAnalyticsData();

    if (analyticsInfo != null) {
      mAnalyticsService.sendEvent(getContext(), analyticsInfo);
    }
  }
}
