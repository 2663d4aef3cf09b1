/*
 * Analytics event "player-sync" whose state marks a sync phase: start, up to date, new data or
 * end.
 */
package de.valdario.viewneo.player.models.analytics.sync;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

public class SyncStateType extends AnalyticsInfo {

    public static final String START = "start";

    public static final String UP_TO_DATE = "up-to-date";

    public static final String NEW_DATA = "new-data";

    public static final String END = "end";

    @Expose
    @SerializedName("state")
    public final String state;

    public SyncStateType(String state) {
        super("sync");
        // The state is stored as given, and nothing enforces these constants or the order of the
        // phases.
        this.state = state;
    }
}
