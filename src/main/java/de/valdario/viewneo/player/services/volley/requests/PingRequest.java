/*
 * Sends a bodiless GET to the server's ping path and hands the response body to the listener as a
 * UTF-8 string.
 */
package de.valdario.viewneo.player.services.volley.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class PingRequest extends ViewneoRequest<String> {

    private static final String TAG = PingRequest.class.getSimpleName();

    private static final String URL_PATH = "/ping";

    private static final int HTTP_METHOD = Request.Method.GET;

    public PingRequest(String serverUrl, Response.Listener<String> listener, ViewneoErrorListener errorListener) {
        // The null body means only the URL identifies the request.
        super(HTTP_METHOD, serverUrl + URL_PATH, null, listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, "UTF-8");

            // The text is passed on without parsing, even though the variable is called json.
            return Response.success(json, getCacheEntry());
        } catch (Exception e) {
            e.printStackTrace();
            // Only a failure to decode or build the response ends up here, and it is reported as
            // an empty VolleyError.
            return Response.error(new VolleyError());
        }
    }
}
