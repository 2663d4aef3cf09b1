package de.valdario.viewneo.player.events.device;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

/**
 * This event signals that the device is not activated.
 */
public class DeviceIsNotActivatedEvent extends AnalyticsEvent {

    @Override
    public AnalyticsInfo getAnalyticsData() {
        // Returns null, so this event carries no analytics payload of its own.
        return null;
    }

}
