/*
 * Analytics event "player-logging" that carries a state, such as restart, reboot, crash or network
 * reconnection, and a free-text reason, written under "state" and "reason".
 */
package de.valdario.viewneo.player.models.analytics.logging;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

public class LoggingType extends AnalyticsInfo {

    public static final String RESTART = "restart";

    public static final String REBOOT = "reboot";

    public static final String CRASH = "crash";

    public static final String RECONNECTION = "network-reconnection";

    @Expose
    @SerializedName("state")
    public final String state;

    @Expose
    @SerializedName("reason")
    public final String reason;

    public LoggingType(String state, String reason) {
        super("logging");
        this.state = state;
        // Neither value is checked, and a null reason is stored as null.
        this.reason = reason;
    }
}
