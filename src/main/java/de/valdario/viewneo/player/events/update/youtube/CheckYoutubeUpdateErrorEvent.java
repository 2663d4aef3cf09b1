/*
 * Event that keeps the Volley VolleyError given to its constructor in the public final field
 * error; getAnalyticsData returns null, supplying no AnalyticsInfo.
 */
package de.valdario.viewneo.player.events.update.youtube;

import com.android.volley.VolleyError;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

public class CheckYoutubeUpdateErrorEvent extends AnalyticsEvent {

    public final VolleyError error;

    public CheckYoutubeUpdateErrorEvent(VolleyError error) {
        this.error = error;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        return null;
    }
}
