/*
 * Loads a feed through the Google AJAX feed load service instead of from the feed's own server.
 * The feed URL from the device's live ticker is URL-encoded into the query. The JSON reply is
 * unpacked, and its feed is converted only when the reply reports status "200" and has response
 * data.
 */
package de.valdario.viewneo.player.services.volley.requests;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.feed.RssFeed;
import de.valdario.viewneo.player.models.feed.google.GoogleResponseFeedData;

public class RssRequestToGoogle extends ViewneoRequest<RssFeed> {

    private static final String TAG = RssRequestToGoogle.class.getSimpleName();

    /**
     * %s receives the URL-encoded feed URL.
     */
    private static final String GOOGLE_FEED_LOAD = "https://ajax.googleapis.com/ajax/services/feed/load?v=1.0&q=%s&num=100";
    private static final int HTTP_METHOD = Request.Method.GET;

    public RssRequestToGoogle(Device device, Response.Listener<RssFeed> listener,
                              ViewneoErrorListener errorListener) {
        super(HTTP_METHOD, String.format(GOOGLE_FEED_LOAD, Uri.encode(device.liveTicker.rssFeed)), device, listener, errorListener);
    }

    @Override
    protected Response<RssFeed> parseNetworkResponse(NetworkResponse response) {
        try {
            // An empty feed is the result whenever the status check below fails.
            RssFeed result = new RssFeed();

            String json = new String(response.data, "UTF-8");
            GoogleResponseFeedData googleResponseFeedData = new GoogleResponseFeedData().fromJSON(json);

            // The status is compared as the string "200" with the literal first, so a missing
            // status gives an empty feed instead of an exception.
            if(googleResponseFeedData.responseData != null && "200".equals(googleResponseFeedData.responseStatus)) {
                result = new RssFeed().from(googleResponseFeedData.responseData.feed);
            }

            return Response.success(result, getCacheEntry());
        } catch (Exception e) {
            e.printStackTrace();
            // Bad JSON or a decoding failure becomes an empty VolleyError, which is different from
            // the empty-feed success above.
            return Response.error(new VolleyError());
        }
    }
}
