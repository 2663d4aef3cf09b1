/*
 * Analytics event "player-display" that reports the display state, meant to be ON or OFF.
 */
package de.valdario.viewneo.player.models.analytics.display;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;

public class DisplayStateType extends AnalyticsInfo {

    /**
     * These are the intended state values, but the constructor stores any string unchecked.
     */
    public static final String ON = "ON";
    public static final String OFF = "OFF";

    @Expose
    @SerializedName("state")
    final public String state;

    public DisplayStateType(String state) {
        super("display");
        this.state = state;
    }
}
