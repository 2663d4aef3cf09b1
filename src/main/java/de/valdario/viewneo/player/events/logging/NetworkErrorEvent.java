/*
 * Bundles a Volley network error with a list of ViewneoException objects so both reach listeners
 * in one event. It produces no analytics info of its own.
 */
package de.valdario.viewneo.player.events.logging;

import com.android.volley.VolleyError;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.exception.ViewneoException;

import java.util.ArrayList;

/**
 * Carries a network error together with the exceptions collected for it.
 */
public class NetworkErrorEvent extends AnalyticsEvent {

    public final VolleyError error;
    /**
     * The list reference is stored directly rather than copied, so later changes to the caller's
     * list show through this event. Neither field is checked for null.
     */
    public final ArrayList<ViewneoException> exceptions;

    public NetworkErrorEvent(VolleyError error, ArrayList<ViewneoException> exceptions) {
        this.error = error;
        this.exceptions = exceptions;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        return null;
    }

}
