/*
 * POSTs a DeviceAdvanced to the server's smart-sync path and parses the reply as a Device, then
 * overwrites its version.
 */
package de.valdario.viewneo.player.services.volley.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.cloud.DeviceAdvanced;

public class SmartSyncRequest extends ViewneoRequest<Device> {

    private static final String TAG = SmartSyncRequest.class.getSimpleName();

    private static final String URL_PATH = "/player/smart-sync";
    private static final int HTTP_METHOD = Request.Method.POST;

    public SmartSyncRequest(String serverUrl, DeviceAdvanced deviceAdvanced, Response.Listener<Device> listener,
                            ViewneoErrorListener errorListener) {

        // serverUrl is joined directly with "/player/smart-sync".
        super(HTTP_METHOD, serverUrl + URL_PATH, deviceAdvanced, listener, errorListener);
    }

    @Override
    protected Response<Device> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, "UTF-8");

            // A JSON parse failure goes to the catch below, so a Device that is returned has
            // always been parsed.
            Device device = new Device().fromJSON(json);

            // VERSION_CODE marks a smart-sync response. SyncRequest sets 1, so the two can be told
            // apart later.
            device.version = Device.VERSION_CODE;

            return Response.success(device, getCacheEntry());
        } catch (Exception e) {
            e.printStackTrace();
            // The listener gets an empty VolleyError, and the cause is only printed.
            return Response.error(new VolleyError());
        }
    }
}
