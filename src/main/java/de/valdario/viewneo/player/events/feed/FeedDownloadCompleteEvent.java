/*
 * Signals that the live-ticker feed finished downloading and carries the device. Analytics records
 * a LiveTickerFeedType labelled "updated", the success counterpart of the "error" label in
 * FeedDownloadErrorEvent.
 */
package de.valdario.viewneo.player.events.feed;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.analytics.feed.LiveTickerFeedType;
import de.valdario.viewneo.player.models.cloud.Device;

/**
 * When the LiveTicker Feed was downloaded.
 */
public class FeedDownloadCompleteEvent extends AnalyticsEvent {

    /**
     * Held for listeners only. The analytics label is the same whatever device is given, including
     * null.
     */
    public final Device device;

    public FeedDownloadCompleteEvent(Device device) {
        this.device = device;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        return new LiveTickerFeedType("updated");
    }

}
