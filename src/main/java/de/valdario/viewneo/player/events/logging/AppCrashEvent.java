package de.valdario.viewneo.player.events.logging;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.analytics.logging.LoggingType;

/**
 * Logs a crash of the app with its stack trace.
 */
public class AppCrashEvent extends AnalyticsEvent {

    /**
     * Stack trace of the crash.
     */
    public final String error;

    public AppCrashEvent(String error) {
        this.error = error;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        // The stack trace is passed on unchanged as the detail of a "crash" logging entry, null
        // included.
        return new LoggingType("crash", error);
    }

}
