/*
 * Gson model of one article in a Google News JSON feed, and RssFeed reads only its title while the
 * other fields are carried for serialization.
 */
package de.valdario.viewneo.player.models.feed.google;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.Model;

public class GoogleNewsArticle extends Model {

    @SerializedName("title")
    @Expose
    public String title;

    @SerializedName("link")
    @Expose
    public String link;

    @SerializedName("publishedDate")
    @Expose
    public String publishedDate;

    @SerializedName("contentSnippet")
    @Expose
    public String contentSnippet;

    @SerializedName("content")
    @Expose
    public String content;

    /**
     * The JSON key is literally categories[] including the brackets, so a plain categories key is
     * not read into this field.
     */
    @SerializedName("categories[]")
    @Expose
    public String[] categories;

    @SerializedName("mediaGroup")
    @Expose
    public String mediaGroup;

    @Override
    public String toJSON() {
        final Gson gson = new Gson();

        return gson.toJson(this, GoogleNewsArticle.class);
    }

    @Override
    public GoogleNewsArticle fromJSON(final String jsonString) {
        // Returns a new article, and keys missing from the text leave their fields null.
        final Gson gson = new Gson();
        return gson.fromJson(jsonString, GoogleNewsArticle.class);
    }
}
