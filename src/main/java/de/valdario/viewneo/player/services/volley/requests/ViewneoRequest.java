/*
 * Base for the player's Volley requests. It holds an optional Model that is sent as a UTF-8 JSON
 * body, and it adds HTTP basic auth when the development server is enabled in developer
 * preferences. Results go to a success listener and a ViewneoErrorListener. Subclasses supply the
 * method, the URL and parseNetworkResponse. On failure, the server's error body is parsed into a
 * ViewneoException before the error listener is called.
 */
package de.valdario.viewneo.player.services.volley.requests;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.valdario.viewneo.player.models.Model;
import de.valdario.viewneo.player.models.exception.KeyValue;
import de.valdario.viewneo.player.models.exception.ViewneoException;
import de.valdario.viewneo.player.utilities.DeveloperPreferences;
import de.valdario.viewneo.player.utilities.Logger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public abstract class ViewneoRequest<T> extends Request<T> {

    public static final String PROTOCOL_CHARSET = "UTF-8";
    private static final String TAG = ViewneoRequest.class.getSimpleName();
    private static final String PROTOCOL_CONTENT_TYPE = String.format("application/json; charset=%s", PROTOCOL_CHARSET);
    private final Model mData;
    private final Response.Listener<T> mListener;
    private final ViewneoErrorListener mErrorListener;

    ViewneoRequest(int method, String url, Model data, Response.Listener<T> listener, ViewneoErrorListener errorListener) {
        // Volley's own error listener is null because deliverError is overridden and reports
        // through mErrorListener instead.
        super(method, url, null);
        mListener = listener;
        mErrorListener = errorListener;
        mData = data;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {

        DeveloperPreferences dp = DeveloperPreferences.getInstance();
        Map<String, String> headers;
        
        // With the development server enabled, the returned map holds only the Authorization
        // header built from the stored HTTP auth key and value; otherwise Volley's default headers
        // are used.
        if (dp.isDevelopmentServerEnabled()) {
            headers = new HashMap<>();
            KeyValue<String,String> httpAuth = dp.getHttpAuth();
            String auth = String.format("%s:%s", httpAuth.getKey(), httpAuth.getValue());
            // NO_WRAP keeps the encoded credentials on one line, since a header value must not
            // contain a line break.
            String encoded = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
            String base64 = "Basic " + encoded;
            headers.put("Authorization", base64);

        } else {
            headers = super.getHeaders();
        }

        return headers;
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {

        // Stays null when there is no model, so the request is sent without a body.
        byte[] byteArray = null;

        try {
            if (mData != null) {
                String json = mData.toJSON();
                Logger.v(TAG, "Sending JSON: " + json);
                byteArray = json.getBytes(PROTOCOL_CHARSET);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return byteArray;
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {

        try {

            // A missing network response, or a body that does not parse as a ViewneoException,
            // lands in the catch, which still notifies the listener with null and the raw Volley
            // error.
            String jsonString = new String(error.networkResponse.data, "UTF-8");
            ViewneoException exception = (ViewneoException) new ViewneoException().fromJSON(jsonString);
            mErrorListener.onError(exception, error);

        } catch (Exception e) {

            mErrorListener.onError(null, error);
        }
    }

    /**
     * Receives the parsed server exception, or null when none could be read, together with the
     * Volley error it came from.
     */
    public interface ViewneoErrorListener {
        void onError(ViewneoException error, VolleyError originalException);
    }
}
