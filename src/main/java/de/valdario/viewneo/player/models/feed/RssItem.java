/*
 * A single feed entry reduced to its title, with Gson conversion to and from JSON under the key
 * title.
 */
package de.valdario.viewneo.player.models.feed;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.Model;

public class RssItem extends Model {

    @SerializedName("title")
    @Expose
    public String title;

    /**
     * Gson can build instances through this no-argument constructor when parsing, and title starts
     * null.
     */
    public RssItem() {

    }

    public RssItem(final String title) {
        this.title = title;
    }

    @Override
    public String toJSON() {
        final Gson gson = new Gson();
        return gson.toJson(this, RssItem.class);
    }

    @Override
    public RssItem fromJSON(final String jsonString) {
        final Gson gson = new Gson();
        return gson.fromJson(jsonString, RssItem.class);
    }
}
