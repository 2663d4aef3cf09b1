/*
 * Reports the display's on/off state together with a delay value. For analytics it maps the flag
 * to a DisplayStateType labelled "ON" or "OFF".
 */
package de.valdario.viewneo.player.events.display;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.analytics.display.DisplayStateType;

/**
 * Reports whether the display is on or off.
 */
public class DisplayStateEvent extends AnalyticsEvent {

    public final boolean isOn;

    /**
     * Stored as given and not used by getAnalyticsData. No unit or range is enforced here.
     */
    public final int delayedExecution;

    public DisplayStateEvent(boolean on, int delayedExecution) {
        isOn = on;
        this.delayedExecution = delayedExecution;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        // For example, new DisplayStateEvent(false, 0) reports "OFF", and the delay does not
        // change the label.
        return new DisplayStateType(isOn ? "ON" : "OFF");
    }

}
