/*
 * Event carrying an int progress fixed at construction; the constructor stores any int as given,
 * unchecked, and getAnalyticsData returns null, supplying no AnalyticsInfo.
 */
package de.valdario.viewneo.player.events.update.youtube;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

public class YoutubeUpdateDownloadProgressEvent extends AnalyticsEvent {


    public final int progress;

    public YoutubeUpdateDownloadProgressEvent(int progress) {
        this.progress = progress;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        return null;
    }
}
