/*
 * Error model for a device that is not activated, whose event form is a DeviceIsNotActivatedEvent.
 */
package de.valdario.viewneo.player.models.exception;

import de.valdario.viewneo.player.events.device.DeviceIsNotActivatedEvent;

public class DeviceIsNotActivatedException extends ViewneoException {

    public static final String EXCEPTION_VALUE = "DeviceIsNotActivatedException";
    public static final int EXCEPTION_CODE = 406;

    /**
     * Sets the inherited fields so the serialized form names this case, while message stays null.
     */
    public DeviceIsNotActivatedException() {
        super();
        this.exception = EXCEPTION_VALUE;
        this.code = EXCEPTION_CODE;
    }

    @Override
    public Object getExceptionEvent() {
        return new DeviceIsNotActivatedEvent();
    }

}
