/*
 * Gson model of a Google News feed, made of descriptive text fields plus the entries array of
 * articles that RssFeed.from turns into title-only items.
 */
package de.valdario.viewneo.player.models.feed.google;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.Model;

public class GoogleNewsFeed extends Model {

    @SerializedName("title")
    @Expose
    public String title;

    @SerializedName("description")
    @Expose
    public String description;

    @SerializedName("author")
    @Expose
    public String author;

    @SerializedName("link")
    @Expose
    public String link;

    @SerializedName("feedUrl")
    @Expose
    public String feedUrl;

    @SerializedName("entries")
    @Expose
    public GoogleNewsArticle[] entries;

    @Override
    public String toJSON() {
        final Gson gson = new Gson();

        return gson.toJson(this, GoogleNewsFeed.class);
    }

    @Override
    public GoogleNewsFeed fromJSON(final String jsonString) {
        final Gson gson = new Gson();
        return gson.fromJson(jsonString, GoogleNewsFeed.class);
    }
}
