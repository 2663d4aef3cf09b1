/*
 * Hands subscribers the VolleyError behind a failed service app update check, so they can inspect
 * the cause; getAnalyticsData returns null, so no analytics info is attached.
 */
package de.valdario.viewneo.player.events.update.serviceApp;

import com.android.volley.VolleyError;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

/**
 * Posted when the service app update check failed.
 */
public class CheckServiceAppUpdateErrorEvent extends AnalyticsEvent {

    /**
     * Final and stored exactly as passed, with no null check.
     */
    public final VolleyError error;

    public CheckServiceAppUpdateErrorEvent(VolleyError error) {
        this.error = error;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        return null;
    }
}
