/*
 * Records why the app restarted, along with CPU and RAM usage figures. Only the issue text reaches
 * analytics, as a LoggingType of kind "restart".
 */
package de.valdario.viewneo.player.events.logging;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.analytics.logging.LoggingType;

/**
 * Logging the incident that made the app restart.
 */
public class AppRestartEvent extends AnalyticsEvent {

    public final String issue;

    /**
     * Kept for listeners but left out of getAnalyticsData, so these usage numbers are not part of
     * the logging record.
     */
    public final int cpuUsage;
    public final int ramUsage;

    public AppRestartEvent(String issue, int cpuUsage, int ramUsage) {
        this.issue = issue;

        this.cpuUsage = cpuUsage;
        this.ramUsage = ramUsage;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        // The issue string is passed through unchanged, including when it is null.
        return new LoggingType("restart", issue);
    }

}
