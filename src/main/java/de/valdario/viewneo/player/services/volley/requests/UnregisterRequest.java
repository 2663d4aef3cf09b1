/*
 * POSTs a plain Device, not a DeviceAdvanced, to the server's unregister path and parses the reply
 * as a Device.
 */
package de.valdario.viewneo.player.services.volley.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.valdario.viewneo.player.models.cloud.Device;

public class UnregisterRequest extends ViewneoRequest<Device> {

    private static final String TAG = UnregisterRequest.class.getSimpleName();

    private static final String URL_PATH = "/player/unregister";
    private static final int HTTP_METHOD = Request.Method.POST;

    public UnregisterRequest(String serverUrl, Device device, Response.Listener<Device> listener,
                             ViewneoErrorListener errorListener) {

        // serverUrl is joined directly with "/player/unregister", and the device is passed as the
        // request body argument.
        super(HTTP_METHOD, serverUrl + URL_PATH, device, listener, errorListener);
    }

    @Override
    protected Response<Device> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, "UTF-8");

            // The reply is parsed as is, with no version set, unlike the two sync requests.
            return Response.success(new Device().fromJSON(json), getCacheEntry());
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is reported as an empty VolleyError.
            return Response.error(new VolleyError());
        }
    }
}
