/*
 * Holds a list of string entries and converts it to and from JSON with Gson, where the list
 * appears under the key entries.
 */
package de.valdario.viewneo.player.models.download;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.Model;

import java.util.ArrayList;

public class DownloadedEntries extends Model {
    @SerializedName("entries")
    @Expose
    public final ArrayList<String> list = new ArrayList<String>();

    @Override
    public String toJSON() {
        final Gson gson = new Gson();
        return gson.toJson(this, DownloadedEntries.class);
    }

    @Override
    public DownloadedEntries fromJSON(final String jsonString) {
        final Gson gson = new Gson();
        // Returns a new instance rather than filling this one, and the no-argument construction
        // keeps the empty list when the text has no entries key.
        return gson.fromJson(jsonString, DownloadedEntries.class);
    }
}
