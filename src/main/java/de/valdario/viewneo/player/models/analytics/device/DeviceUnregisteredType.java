/*
 * Analytics event "player-device-unregistered" that carries a copy of the device.
 */
package de.valdario.viewneo.player.models.analytics.device;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.cloud.Device;

public class DeviceUnregisteredType extends AnalyticsInfo {

    @Expose
    @SerializedName("device")
    public Device device;

    public DeviceUnregisteredType(Device device) {
        super("device-unregistered");

        // The device is copied with cloneObject rather than stored by reference; a null device
        // leaves the field null.
        if (device != null)
            this.device = (Device) device.cloneObject();
    }
}
