/*
 * Error model for no available player update, code 404, and with no override of getExceptionEvent
 * it yields the base null event.
 */
package de.valdario.viewneo.player.models.exception;

public class PlayerNoUpdateException extends ViewneoException {

    public static final String EXCEPTION_VALUE = "PlayerNoUpdateAvailableException";
    public static final int EXCEPTION_CODE = 404;

    public PlayerNoUpdateException() {
        super();
        this.exception = EXCEPTION_VALUE;
        this.code = EXCEPTION_CODE;
    }

}
