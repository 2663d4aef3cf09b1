/*
 * Reports a restored network connection with a type code and a flag. Analytics receives a
 * LoggingType of kind "network-reconnection" whose detail is the type code as text.
 */
package de.valdario.viewneo.player.events.logging;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.analytics.logging.LoggingType;

/**
 * Triggered after a lost network connection was restored.
 */
public class NetworkReconnectionEvent extends AnalyticsEvent {

    public final int type;
    public final boolean wasSaved;

    public NetworkReconnectionEvent(int type, boolean wasSaved) {
        this.type = type;
        this.wasSaved = wasSaved;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        // String.valueOf gives the decimal text of the int, so type 3 becomes "3". The wasSaved
        // flag is not included.
        return new LoggingType("network-reconnection", String.valueOf(type));
    }

}
