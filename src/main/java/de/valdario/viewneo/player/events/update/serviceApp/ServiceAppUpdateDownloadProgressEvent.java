/*
 * Carries one int progress value for a service app update download; getAnalyticsData returns null,
 * so no analytics info is attached.
 */
package de.valdario.viewneo.player.events.update.serviceApp;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

/**
 * Posted while a service app update is downloading.
 */
public class ServiceAppUpdateDownloadProgressEvent extends AnalyticsEvent {

    /**
     * Final and set only by the constructor, with no range check.
     */
    public final int progress;

    public ServiceAppUpdateDownloadProgressEvent(int progress) {
        this.progress = progress;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        return null;
    }
}
