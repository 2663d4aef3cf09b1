/*
 * Carries the device found to be unregistered. Its analytics payload wraps that device in a
 * DeviceUnregisteredType, or is null when no device was given.
 */
package de.valdario.viewneo.player.events.device;

import de.valdario.viewneo.player.events.AnalyticsEvent;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.analytics.device.DeviceUnregisteredType;
import de.valdario.viewneo.player.models.cloud.Device;

/**
 * Emitted when a device was detected as unregistered from Backend.
 */
public class DeviceUnregisteredEvent extends AnalyticsEvent {

    public final Device device;

    public DeviceUnregisteredEvent(Device device) {
        this.device = device;
    }

    @Override
    public AnalyticsInfo getAnalyticsData() {
        // A null device yields no analytics info instead of building a type around null.
        return device != null ? new DeviceUnregisteredType(device) : null;
    }

}
