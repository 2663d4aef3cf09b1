/*
 * Top level of a Google feed response, holding the response data with the feed and, beside it, the
 * status and details strings. Parsing a response with fromJSON gives the path
 * responseData.feed.entries down to the articles.
 */
package de.valdario.viewneo.player.models.feed.google;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.Model;

public class GoogleResponseFeedData extends Model {

    @SerializedName("responseData")
    @Expose
    public GoogleResponseData responseData;

    @SerializedName("responseDetails")
    @Expose
    public String responseDetails;

    @SerializedName("responseStatus")
    @Expose
    public String responseStatus;

    @Override
    public String toJSON() {
        final Gson gson = new Gson();

        return gson.toJson(this, GoogleResponseFeedData.class);
    }

    @Override
    public GoogleResponseFeedData fromJSON(final String jsonString) {
        final Gson gson = new Gson();
        // Returns a new object, and each level on that path may be null when its key is absent.
        return gson.fromJson(jsonString, GoogleResponseFeedData.class);
    }
}
