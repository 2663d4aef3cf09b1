/*
 * Error model for a device that is already up to date, whose event form is a
 * DeviceIsUpToDateEvent.
 */
package de.valdario.viewneo.player.models.exception;

import de.valdario.viewneo.player.events.device.DeviceIsUpToDateEvent;

public class DeviceIsUpToDateException extends ViewneoException {

    /**
     * The exception text differs from the class name, so code matching on the text must use this
     * constant.
     */
    public static final String EXCEPTION_VALUE = "DeviceIsAlreadyUpToDateException";
    public static final int EXCEPTION_CODE = 445;

    public DeviceIsUpToDateException() {
        super();
        this.exception = EXCEPTION_VALUE;
        this.code = EXCEPTION_CODE;
    }

    @Override
    public Object getExceptionEvent() {
        return new DeviceIsUpToDateEvent();
    }

}
