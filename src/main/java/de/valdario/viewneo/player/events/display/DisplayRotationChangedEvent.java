package de.valdario.viewneo.player.events.display;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

/**
 * Triggered when the display rotation was changed; tells whether a reboot is needed.
 */
public class DisplayRotationChangedEvent extends AnalyticsEvent {

    /**
     * Kept only in this field; no analytics payload is produced, whether or not a reboot is
     * needed.
     */
    public final boolean isRebootNeeded;

    public DisplayRotationChangedEvent(boolean isRebootNeeded) {
        this.isRebootNeeded = isRebootNeeded;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        return null;
    }

}
