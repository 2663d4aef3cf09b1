/*
 * Carries one int progress value for a player update download; like its sibling events it extends
 * AnalyticsEvent but attaches no analytics info.
 */
package de.valdario.viewneo.player.events.update.player;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

/**
 * Posted while a player update is downloading.
 */
public class PlayerUpdateDownloadProgressEvent extends AnalyticsEvent {

    /**
     * Final and set only by the constructor, with no range check.
     */
    public final int progress;

    public PlayerUpdateDownloadProgressEvent(int progress) {
        this.progress = progress;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        return null;
    }
}
