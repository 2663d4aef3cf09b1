/*
 * Error model for a lost network connection, code 523, whose event form is a NoInternetEvent.
 */
package de.valdario.viewneo.player.models.exception;

import de.valdario.viewneo.player.events.NoInternetEvent;

public class NoInternetException extends ViewneoException {

    public static final String EXCEPTION_VALUE = "NoInternetException";
    public static final int EXCEPTION_CODE = 523;

    /**
     * Only exception and code are set here, and message stays null unless a caller assigns it.
     */
    public NoInternetException() {
        super();
        this.exception = EXCEPTION_VALUE;
        this.code = EXCEPTION_CODE;
    }

    @Override
    public Object getExceptionEvent() {
        return new NoInternetEvent();
    }

}
