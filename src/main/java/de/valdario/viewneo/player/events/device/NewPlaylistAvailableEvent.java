/*
 * Notifies listeners of a new playlist by handing them the device it belongs to. It yields no
 * analytics info, since getAnalyticsData returns null.
 */
package de.valdario.viewneo.player.events.device;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.cloud.Device;

/**
 * Just a simple notifier, that a new playlist is available.
 */
public class NewPlaylistAvailableEvent extends AnalyticsEvent {

    /**
     * The device is stored as given and is not checked for null.
     */
    public final Device device;

    public NewPlaylistAvailableEvent(Device device) {
        this.device = device;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        return null;
    }

}
