/*
 * Wraps the Volley error of a failed player update check in an analytics event whose
 * getAnalyticsData always returns null.
 */
package de.valdario.viewneo.player.events.update.player;

import com.android.volley.VolleyError;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

/**
 * Posted when the player update check failed.
 */
public class CheckPlayerUpdateErrorEvent extends AnalyticsEvent {

    /**
     * Kept as passed, without a null check.
     */
    public final VolleyError error;

    public CheckPlayerUpdateErrorEvent(VolleyError error) {
        this.error = error;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        return null;
    }
}
