/*
 * Logs a system reboot together with the issue behind it. Analytics receives a LoggingType of kind
 * "reboot" carrying that issue text, the same form AppRestartEvent uses for "restart".
 */
package de.valdario.viewneo.player.events.logging;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.analytics.logging.LoggingType;

/**
 * Logs a reboot of the system together with its issue.
 */
public class SystemRebootEvent extends AnalyticsEvent {

    public final String issue;

    public SystemRebootEvent(String issue) {
        this.issue = issue;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        // The issue is forwarded unchanged, with no null or empty check.
        return new LoggingType("reboot", issue);
    }

}
