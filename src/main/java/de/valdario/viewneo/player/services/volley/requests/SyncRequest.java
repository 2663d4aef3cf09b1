/*
 * POSTs a DeviceAdvanced to the server's sync path, parses the reply as a Device and sets its
 * version to 1.
 */
package de.valdario.viewneo.player.services.volley.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.cloud.DeviceAdvanced;

public class SyncRequest extends ViewneoRequest<Device> {

    private static final String TAG = SyncRequest.class.getSimpleName();

    private static final String URL_PATH = "/player/sync";
    private static final int HTTP_METHOD = Request.Method.POST;

    public SyncRequest(String serverUrl, DeviceAdvanced deviceAdvanced, Response.Listener<Device> listener,
                       ViewneoErrorListener errorListener) {

        // serverUrl is joined directly with "/player/sync".
        super(HTTP_METHOD, serverUrl + URL_PATH, deviceAdvanced, listener, errorListener);
    }

    @Override
    protected Response<Device> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, "UTF-8");

            Device device = new Device().fromJSON(json);
            // Any version the JSON carried is replaced, so a Device from this request always reads
            // 1, unlike the Device.VERSION_CODE that SmartSyncRequest sets.
            device.version = 1;

            return Response.success(device, getCacheEntry());
        } catch (Exception e) {
            e.printStackTrace();
            // Decoding or parse failures become an empty VolleyError, and the cause is only
            // printed.
            return Response.error(new VolleyError());
        }
    }
}
