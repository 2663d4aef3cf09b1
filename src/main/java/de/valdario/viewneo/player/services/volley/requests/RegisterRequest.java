/*
 * POSTs a DeviceAdvanced to the server's register path and parses the reply as a Device.
 */
package de.valdario.viewneo.player.services.volley.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.cloud.DeviceAdvanced;

public class RegisterRequest extends ViewneoRequest<Device> {

    private static final String TAG = RegisterRequest.class.getSimpleName();

    private static final String URL_PATH = "/player/register";
    private static final int HTTP_METHOD = Request.Method.POST;

    public RegisterRequest(String serverUrl, DeviceAdvanced deviceAdvanced, Response.Listener<Device> listener,
                           ViewneoErrorListener errorListener) {

        // serverUrl is joined directly with "/player/register", so it must not already end in a
        // slash.
        super(HTTP_METHOD, serverUrl + URL_PATH, deviceAdvanced, listener, errorListener);
    }

    @Override
    protected Response<Device> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, "UTF-8");

            // A JSON parse failure goes to the catch below, so the listener only ever gets a fully
            // parsed Device.
            return Response.success(new Device().fromJSON(json), getCacheEntry());
        } catch (Exception e) {
            e.printStackTrace();
            // The error carries no detail, and the cause is only printed.
            return Response.error(new VolleyError());
        }
    }
}
