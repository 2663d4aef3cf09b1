/*
 * Analytics event "player-update" that reports the outcome of an update as completed, skipped or
 * error.
 */
package de.valdario.viewneo.player.models.analytics.update;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

public class UpdateStateType extends AnalyticsInfo {

    public static final String COMPLETED = "completed";

    /**
     * The value written to JSON is "skip", not "skipped".
     */
    public static final String SKIPPED = "skip";

    public static final String ERROR = "error";

    @Expose
    @SerializedName("state")
    final public String state;

    public UpdateStateType(String state) {
        super("update");
        this.state = state;
    }
}
