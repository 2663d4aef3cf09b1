/*
 * Passes the new display rotation to listeners as a plain int, and yields no analytics info. The
 * value is stored as given, with no range check.
 */
package de.valdario.viewneo.player.events.display;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

/**
 * Carries the new rotation degree of the display.
 */
public class DisplayRotationChangingEvent extends AnalyticsEvent {

    public final int rotation;

    public DisplayRotationChangingEvent(int rotation) {
        this.rotation = rotation;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        return null;
    }

}
