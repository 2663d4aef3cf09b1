/*
 * Fallback error model with code 520 whose event form is an UnknownErrorEvent.
 */
package de.valdario.viewneo.player.models.exception;

import de.valdario.viewneo.player.events.sync.UnknownErrorEvent;

public class UnknownErrorException extends ViewneoException {

    public static final String EXCEPTION_VALUE = "UnknownErrorException";
    public static final int EXCEPTION_CODE = 520;

    public UnknownErrorException() {
        super();
        this.exception = EXCEPTION_VALUE;
        this.code = EXCEPTION_CODE;
    }

    @Override
    public Object getExceptionEvent() {
        // Returns a new event on each call and passes no data from this exception to it.
        return new UnknownErrorEvent();
    }

}
