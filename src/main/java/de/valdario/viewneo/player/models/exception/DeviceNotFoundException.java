/*
 * Error model for a missing device, code 404, that keeps the Device it concerns and hands it to a
 * DeviceUnregisteredEvent.
 */
package de.valdario.viewneo.player.models.exception;

import de.valdario.viewneo.player.events.device.DeviceUnregisteredEvent;
import de.valdario.viewneo.player.models.cloud.Device;

public class DeviceNotFoundException extends ViewneoException {

    public static final String EXCEPTION_VALUE = "DeviceNotFoundException";
    /**
     * PageNotFoundException and PlayerNoUpdateException use 404 too, so the code alone does not
     * tell these three apart and the exception text does.
     */
    public static final int EXCEPTION_CODE = 404;

    private final Device device;

    public DeviceNotFoundException(Device device) {
        super();
        this.device = device;
        this.exception = EXCEPTION_VALUE;
        this.code = EXCEPTION_CODE;
    }

    @Override
    public Object getExceptionEvent() {
        return new DeviceUnregisteredEvent(device);
    }

}
