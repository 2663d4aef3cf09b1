/*
 * Error model for a server-side failure, code 500, mapped to a ServerErrorEvent.
 */
package de.valdario.viewneo.player.models.exception;

import de.valdario.viewneo.player.events.sync.ServerErrorEvent;

public class ServerErrorException extends ViewneoException {

    public static final String EXCEPTION_VALUE = "ServerError";
    public static final int EXCEPTION_CODE = 500;

    /**
     * Message is not set here, so toString prints it as null until a caller fills it.
     */
    public ServerErrorException() {
        super();
        this.exception = EXCEPTION_VALUE;
        this.code = EXCEPTION_CODE;
    }

    @Override
    public Object getExceptionEvent() {
        return new ServerErrorEvent();
    }

}
