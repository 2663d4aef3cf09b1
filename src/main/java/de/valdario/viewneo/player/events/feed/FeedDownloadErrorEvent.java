/*
 * Signals a failed live-ticker feed download for the given device. Analytics records a
 * LiveTickerFeedType labelled "error", mirroring the "updated" label of FeedDownloadCompleteEvent.
 */
package de.valdario.viewneo.player.events.feed;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.analytics.feed.LiveTickerFeedType;
import de.valdario.viewneo.player.models.cloud.Device;

/**
 * When the LiveTicker Feed was not downloaded.
 */
public class FeedDownloadErrorEvent extends AnalyticsEvent {

    /**
     * Stored as given. No cause of the failure travels with the event, only the device.
     */
    public final Device device;

    public FeedDownloadErrorEvent(Device device) {
        this.device = device;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        return new LiveTickerFeedType("error");
    }

}
