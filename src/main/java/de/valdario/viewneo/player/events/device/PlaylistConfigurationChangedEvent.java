/*
 * Carries the device whose playlist configuration changed, so listeners receive it directly.
 * Unlike the sync events, it supplies no analytics info.
 */
package de.valdario.viewneo.player.events.device;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.cloud.Device;

/**
 * Sent when the playlist configuration of the device changed.
 */
public class PlaylistConfigurationChangedEvent extends AnalyticsEvent {

    public final Device device;

    public PlaylistConfigurationChangedEvent(Device device) {
        this.device = device;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        // Returns no analytics info for any instance, whatever device it holds.
        return null;
    }

}
