/*
 * Describes one uploaded file as it arrives in JSON: its identity, hashes, extensions, mime type,
 * size, pixel dimensions, duration and a conversion status. It implements Attachable, so it can
 * hang off a MediaFile, as PlaylistEntry.getBlackImage does. Each JSON call builds its own Gson
 * with a LocalDateTime adapter.
 */
package de.valdario.viewneo.player.models.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.Model;
import de.valdario.viewneo.player.models.gson.LocalDateTimeSerializer;

import org.joda.time.LocalDateTime;

public class PhysicalFile extends Model
        implements Attachable {

    @Expose
    @SerializedName("id")
    public int id;

    @Expose
    @SerializedName("converted_file_hash")
    public String convertedFileHash;

    @Expose
    @SerializedName("original_extension")
    public String originalExtension;

    @Expose
    @SerializedName("extension")
    public String extension;

    @Expose
    @SerializedName("mime_type")
    public String mimeType;

    /**
     * Starts at 0. Gson builds the object through the no-arg constructor, so JSON without
     * file_size leaves it at 0.
     */
    @Expose
    @SerializedName("file_size")
    public long fileSize = 0;

    @Expose
    @SerializedName("file_hash")
    public String fileHash;

    @Expose
    @SerializedName("original_name")
    public String originalName;

    /**
     * Holds one of the STATUS_ constants below, 0 to 3.
     */
    @Expose
    @SerializedName("status")
    public int status;

    @Expose
    @SerializedName("width")
    public int width;

    @Expose
    @SerializedName("height")
    public int height;

    @Expose
    @SerializedName("duration")
    public int duration;

    /**
     * Possible values of status. Gson skips static fields, so these never appear in the JSON.
     */
    public static final int STATUS_WAITING = 0;
    public static final int STATUS_CONVERTING = 1;
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_CONVERTED = 3;

    @Override
    public String toJSON() {
        // A fresh builder per call keeps no shared state. No excludeFieldsWithoutExposeAnnotation
        // is set, so the Expose markers are not consulted and every non-static, non-transient
        // field is written.
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(LocalDateTime.class, LocalDateTimeSerializer.getInstance());
        Gson gson = builder.create();

        return gson.toJson(this);
    }

    @Override
    public PhysicalFile fromJSON(String json) {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(LocalDateTime.class, LocalDateTimeSerializer.getInstance());
        Gson gson = builder.create();

        // Returns a new instance and leaves the receiver unchanged, so callers must use the return
        // value.
        return gson.fromJson(json, PhysicalFile.class);
    }

    /**
     * String concatenation prints a null name or hash as the text null.
     */
    public String toString() {
        return this.originalName + ": " + this.convertedFileHash;
    }
}
