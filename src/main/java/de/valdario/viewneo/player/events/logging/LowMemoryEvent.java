/*
 * Carries a memory level to listeners as a plain int. It yields no analytics info, because
 * getAnalyticsData returns null.
 */
package de.valdario.viewneo.player.events.logging;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

public class LowMemoryEvent extends AnalyticsEvent {

    public final int level;

    public LowMemoryEvent(int level) {
        this.level = level;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        return null;
    }

}
