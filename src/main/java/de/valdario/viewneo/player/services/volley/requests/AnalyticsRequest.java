/*
 * POSTs an AnalyticsInfo to the server's events path and turns the response body into an
 * AnalyticsInfo. A body that is not valid JSON is kept as raw text through the String constructor
 * instead of failing the request.
 */
package de.valdario.viewneo.player.services.volley.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonSyntaxException;

import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.utilities.Logger;

public class AnalyticsRequest extends ViewneoRequest<AnalyticsInfo> {

    private static final String TAG = AnalyticsRequest.class.getSimpleName();

    private static final String URL_PATH = "/api/events";
    private static final int HTTP_METHOD = Method.POST;

    public AnalyticsRequest(String serverUrl, AnalyticsInfo analyticsInfo, Response.Listener<AnalyticsInfo> listener,
                            ViewneoErrorListener errorListener) {

        super(HTTP_METHOD, serverUrl + URL_PATH, analyticsInfo, listener, errorListener);
    }

    @Override
    protected com.android.volley.Response<AnalyticsInfo> parseNetworkResponse(com.android.volley.NetworkResponse response) {
        try {
            // The body is always decoded as UTF-8, whatever charset the response headers name.
            String json = new String(response.data, "UTF-8");

            AnalyticsInfo result;
            try {
                result = new AnalyticsInfo().fromJSON(json);
            } catch (JsonSyntaxException e) {
                // response is not JSON, keep it as raw text
                result = new AnalyticsInfo(json);
            }

            Logger.i(TAG, "Response: " + response.statusCode + ": " + json);
            // The cache entry comes from the request itself, not from the response headers.
            return com.android.volley.Response.success(result, getCacheEntry());
        } catch (Exception e) {
            e.printStackTrace();
            // The listener gets an empty VolleyError, and the cause is only printed.
            return com.android.volley.Response.error(new VolleyError());
        }
    }
}
