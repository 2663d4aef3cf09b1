/*
 * Analytics event "player-live-ticker-feed" whose state reports a feed update or an error.
 */
package de.valdario.viewneo.player.models.analytics.feed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

public class LiveTickerFeedType extends AnalyticsInfo {

    public static final String UPDATED = "updated";

    public static final String ERROR = "error";

    @Expose
    @SerializedName("state")
    public final String state;

    public LiveTickerFeedType(String state) {
        super("live-ticker-feed");
        // The state is stored as given, so any string, including null, passes through to the JSON.
        this.state = state;
    }
}
