/*
 * Event carrying one String, data, stored as given by the constructor with no null check;
 * getAnalyticsData returns null, supplying no AnalyticsInfo.
 */
package de.valdario.viewneo.player.events.usb;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

public class UsbDataReceivedEvent extends AnalyticsEvent {

    public final String data;

    public UsbDataReceivedEvent(String data) {
        this.data = data;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        return null;
    }
}
