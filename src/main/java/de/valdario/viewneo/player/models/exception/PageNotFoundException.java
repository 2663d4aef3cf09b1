/*
 * Error model for a missing page with code 404, whose event form is the same ServerErrorEvent that
 * ServerErrorException produces.
 */
package de.valdario.viewneo.player.models.exception;

import de.valdario.viewneo.player.events.sync.ServerErrorEvent;

public class PageNotFoundException extends ViewneoException {

    public static final String EXCEPTION_VALUE = "PageNotFound";
    public static final int EXCEPTION_CODE = 404;

    public PageNotFoundException() {
        super();
        this.exception = EXCEPTION_VALUE;
        this.code = EXCEPTION_CODE;
    }

    @Override
    public Object getExceptionEvent() {
        // Listeners cannot tell this case from a server error by the event type alone.
        return new ServerErrorEvent();
    }

}
