package de.valdario.viewneo.player.events.feed;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

/**
 * Signals that the download of the feed at the given url started.
 */
public class FeedDownloadStartedEvent extends AnalyticsEvent {

    public final String url;

    public FeedDownloadStartedEvent(String url) {
        this.url = url;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        // No analytics payload; the url is only kept in the field and is not reported.
        return null;
    }

}
