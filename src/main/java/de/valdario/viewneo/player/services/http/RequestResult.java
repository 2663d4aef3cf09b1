/*
 * Immutable outcome of an HTTP request: parsed data, an application exception or a Volley error.
 * The constructor stores all three as given, so any of them may be null.
 */
package de.valdario.viewneo.player.services.http;

import com.android.volley.VolleyError;

import de.valdario.viewneo.player.models.exception.ViewneoException;

public class RequestResult<T> {
    public final T data;
    public final ViewneoException exception;
    public final VolleyError error;


    public RequestResult(T theData, ViewneoException theException, VolleyError theError) {
        data = theData;
        exception = theException;
        error = theError;
    }

}
