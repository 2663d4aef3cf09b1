/*
 * One value of a content, either text or a media file; getType reports a media value whenever a
 * media file is present. Both conversions register adapters for primitive and boxed booleans, Joda
 * LocalDateTime and MediaFile, so a nested media file always goes through MediaFileSerializer.
 */
package de.valdario.viewneo.player.models.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.Model;
import de.valdario.viewneo.player.models.gson.BooleanSerializer;
import de.valdario.viewneo.player.models.gson.LocalDateTimeSerializer;
import de.valdario.viewneo.player.models.gson.MediaFileSerializer;

import org.joda.time.LocalDateTime;

public class ContentValue extends Model implements Attachable {
    /**
     * [
     * {
     * "id": 1,
     * "text": "TextValue for Content",
     * "media_file": null
     * }
     * {
     * "id": 1,
     * "text": null,
     * "media_file": { ... }
     * }
     * ]
     */

    @Expose
    @SerializedName("id")
    public int id;

    /**
     * The empty default applies to new objects, but a JSON "text": null overwrites it with null.
     */
    @Expose
    @SerializedName("text")
    public String text = "";

    @Expose
    @SerializedName("media_file")
    public MediaFile mediaFile;

    /**
     * These type codes are static, so Gson does not serialize them; a value's type is always
     * derived from mediaFile.
     */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_MEDIA_FILE = 1;

    /**
     * A media file takes priority, so a value with text "x" and a media file reports
     * TYPE_MEDIA_FILE, which is 1.
     */
    public int getType() {
        if (mediaFile != null) {
            return TYPE_MEDIA_FILE;
        } else {
            return TYPE_TEXT;
        }
    }

    @Override
    public String toJSON() {

        GsonBuilder builder = new GsonBuilder();
        // Both boolean and Boolean are registered because Gson chooses the adapter by the exact
        // declared type.
        builder.registerTypeAdapter(boolean.class, BooleanSerializer.getInstance());
        builder.registerTypeAdapter(Boolean.class, BooleanSerializer.getInstance());
        builder.registerTypeAdapter(LocalDateTime.class, LocalDateTimeSerializer.getInstance());
        // toJSON and fromJSON must register the same adapters, or a cloneObject round trip would
        // read back different values.
        builder.registerTypeAdapter(MediaFile.class, MediaFileSerializer.getInstance());

        Gson gson = builder.create();

        return gson.toJson(this);
    }

    @Override
    public ContentValue fromJSON(String jsonString) {

        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(boolean.class, BooleanSerializer.getInstance());
        builder.registerTypeAdapter(Boolean.class, BooleanSerializer.getInstance());
        builder.registerTypeAdapter(LocalDateTime.class, LocalDateTimeSerializer.getInstance());
        builder.registerTypeAdapter(MediaFile.class, MediaFileSerializer.getInstance());

        Gson gson = builder.create();

        ContentValue contentValueObject = gson.fromJson(jsonString, ContentValue.class);

        return contentValueObject;
    }
}
