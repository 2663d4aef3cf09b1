/*
 * Builds and parses the GET request that asks the cloud for update information. The URL is made
 * from the base address, the update ID and a query string. The query string carries the device's
 * secret key, or marks an initial call when there is no device, and may add a build parameter. The
 * JSON reply is decoded into UpdateInformation, and parse failures go through the base class's
 * error path.
 */
package de.valdario.viewneo.player.services.volley.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.cloud.UpdateInformation;

public class UpdateRequest extends ViewneoRequest<UpdateInformation> {

    private static final String TAG = UpdateRequest.class.getSimpleName();
    private static final String URL_PATH = "/player/update/";
    private static final int HTTP_METHOD = Method.GET;

    public UpdateRequest(String url, Device device, String updateID, String buildFlavor, Response.Listener<UpdateInformation> listener, ViewneoErrorListener errorListener) {
        // Example: update ID "42", no device and flavor "beta" give base +
        // "/player/update/42?init=1&build=beta"; a null or empty flavor adds nothing.
        super(HTTP_METHOD, url + URL_PATH + updateID + getDevicePart(device) + getBuildFlavorPart(buildFlavor), null, listener, errorListener);
    }

    private static String getDevicePart(Device device) {
        // Both branches start the query string with "?", so the build part can always begin with
        // "&".
        return device != null ? "?secret_key="+device.secretKey : "?init=1";
    }

    private static String getBuildFlavorPart(String buildFlavor) {
        return buildFlavor != null && !buildFlavor.isEmpty() ? "&build="+buildFlavor : "";
    }

    @Override
    protected Response<UpdateInformation> parseNetworkResponse(NetworkResponse response) {

        Response<UpdateInformation> r;
        try {
            String jsonString = new String(response.data, "UTF-8");
            UpdateInformation updateInformation = (UpdateInformation) new UpdateInformation().fromJSON(jsonString);
            r = Response.success(updateInformation, getCacheEntry());
        } catch (Exception e) {
            e.printStackTrace();
            VolleyError error = new VolleyError();
            r = Response.error(error);
        }

        return r;
    }
}
