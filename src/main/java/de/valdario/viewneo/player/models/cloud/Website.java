/*
 * Describes a web address with optional request header pairs and can serve as a MediaFile
 * attachable. JSON conversion uses a per-call Gson with a LocalDateTime adapter, and toString
 * yields the URL.
 */
package de.valdario.viewneo.player.models.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.Model;
import de.valdario.viewneo.player.models.gson.LocalDateTimeSerializer;

import java.util.HashMap;

import org.joda.time.LocalDateTime;

@SuppressWarnings("WeakerAccess")
public class Website extends Model
        implements Attachable {

    @Expose
    @SerializedName("id")
    public int id;

    @Expose
    @SerializedName("url")
    public String url;

    /**
     * Final and created empty, so callers can add entries without a null check, but the field
     * cannot be pointed at another map.
     */
    @Expose
    @SerializedName("header")
    public final HashMap<String, String> header = new HashMap<>();

    /**
     * Static, so Gson skips it and it never appears in the JSON.
     */
    public static String HEADER_AUTH = "Authorization";

    @Override
    public String toJSON() {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(LocalDateTime.class, LocalDateTimeSerializer.getInstance());
        Gson gson = builder.create();

        return gson.toJson(this);
    }

    @Override
    public Website fromJSON(String json) {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(LocalDateTime.class, LocalDateTimeSerializer.getInstance());
        Gson gson = builder.create();

        return gson.fromJson(json, Website.class);
    }

    public String toString() {
        // A null url gives an empty string rather than the text null.
        return this.url != null ? this.url : "";
    }
}
