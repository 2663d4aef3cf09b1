/*
 * Wraps the object found under the key feed in a Google feed response, as the middle level between
 * GoogleResponseFeedData and GoogleNewsFeed.
 */
package de.valdario.viewneo.player.models.feed.google;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.Model;

public class GoogleResponseData extends Model {

    @SerializedName("feed")
    @Expose
    public GoogleNewsFeed feed;

    @Override
    public String toJSON() {
        final Gson gson = new Gson();

        return gson.toJson(this, GoogleResponseData.class);
    }

    @Override
    public GoogleResponseData fromJSON(final String jsonString) {
        final Gson gson = new Gson();
        return gson.fromJson(jsonString, GoogleResponseData.class);
    }
}
