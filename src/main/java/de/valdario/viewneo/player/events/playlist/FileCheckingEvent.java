/*
 * Event that carries one Model in a public final field for listeners to read, and supplies no
 * analytics data.
 */
package de.valdario.viewneo.player.events.playlist;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.Model;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

public class FileCheckingEvent extends AnalyticsEvent {
    public final Model model;

    public FileCheckingEvent(Model model) {
        this.model = model;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        // Returns null, so this event has no analytics payload.
        return null;
    }
}
