/*
 * Fetches an RSS feed straight from its own URL and converts it into an RssFeed. EarlParser runs
 * first; if it throws, the body is decoded as UTF-8 and parsed by FeedParser. If that also throws,
 * an empty RssFeed is still returned as a success, so the listener cannot tell a parse failure
 * from an empty feed.
 */
package de.valdario.viewneo.player.services.volley.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.einmalfel.earl.EarlParser;
import com.einmalfel.earl.Feed;

import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.feed.RssFeed;
import de.valdario.viewneo.player.models.feed.parser.Article;
import de.valdario.viewneo.player.services.feed.FeedParser;
import de.valdario.viewneo.player.utilities.Logger;

import java.io.ByteArrayInputStream;
import java.util.List;

public class RssRequest extends ViewneoRequest<RssFeed> {

    private static final String TAG = RssRequest.class.getSimpleName();

    private static final int HTTP_METHOD = Request.Method.GET;

    public RssRequest(Device device, Response.Listener<RssFeed> listener,
                      ViewneoErrorListener errorListener) {
        // Reads the feed URL from device.liveTicker, so a null device or ticker throws here while
        // the request is being built.
        this(device.liveTicker.rssFeed, device, listener, errorListener);
    }

    public RssRequest(String rssFeed, Device device, Response.Listener<RssFeed> listener,
                      ViewneoErrorListener errorListener) {
        // The feed URL is the whole request URL, with no server path added, and the device is
        // passed to the superclass as the body argument.
        super(HTTP_METHOD, rssFeed, device, listener, errorListener);
    }

    @Override
    protected Response<RssFeed> parseNetworkResponse(NetworkResponse response) {
        RssFeed result;

        try {
            // Created before any parsing so that both fallback paths have a feed to return.
            result = new RssFeed();
            try {
                Feed feed = EarlParser.parse(new ByteArrayInputStream(response.data), 0);
                result = result.from(feed);
                Logger.i(TAG, "EarlParser parses " + result.items.size() + " feeds");

                return Response.success(result, getCacheEntry());
            } catch (Exception e) {
                e.printStackTrace();
                // fall back to the own feed parser
                try {
                    final String xml = new String(response.data, "UTF-8");
                    List<Article> articles = FeedParser.getInstance().parse(xml);

                    // from(articles) returns the feed that replaces the empty one.
                    result = result.from(articles);
                    Logger.i(TAG, "FeedParser parses " + result.items.size() + " feeds");

                    return Response.success(result, getCacheEntry());
                } catch (Exception e1) {
                    e1.printStackTrace();
                    // Returns whatever result holds at this point, normally the empty feed from
                    // above.
                    return Response.success(result, getCacheEntry());
                }
            }
        } catch (Exception e) {
            // This is reached only if creating the empty RssFeed fails, because both parsers'
            // exceptions are caught inside.
            e.printStackTrace();
            return Response.error(new VolleyError());
        }
    }
}
