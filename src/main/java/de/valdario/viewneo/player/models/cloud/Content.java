/*
 * A content item made of a template, its content values and a width and height.
 * getAllRequiredMediaFiles gathers the media files needed by the template elements and by the
 * values into one list without duplicates, and stamps each file with a storage type. Both JSON
 * conversions build a Gson with the same Joda LocalDateTime adapter, so dates written by toJSON
 * read back the same way in fromJSON and in cloneObject.
 */
package de.valdario.viewneo.player.models.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.Model;
import de.valdario.viewneo.player.models.gson.LocalDateTimeSerializer;

import java.util.ArrayList;

import org.joda.time.LocalDateTime;

public class Content extends Model implements Attachable {

    /**
     * "content": {
     * "id": 1,
     * "template": {...},
     * "content_values": [...]
     * }
     */

    @Expose
    @SerializedName("id")
    public int id;

    @Expose
    @SerializedName("template")
    public Template template;

    @Expose
    @SerializedName("content_values")
    public ArrayList<ContentValue> contentValues;

    @Expose
    @SerializedName("width")
    public int width;

    @Expose
    @SerializedName("height")
    public int height;

    @Override
    public String toJSON() {

        GsonBuilder builder = new GsonBuilder();
        // Any LocalDateTime reachable from this object goes through this adapter, and fromJSON
        // registers the same one.
        builder.registerTypeAdapter(LocalDateTime.class, LocalDateTimeSerializer.getInstance());

        Gson gson = builder.create();

        return gson.toJson(this);
    }

    @Override
    public Content fromJSON(String jsonString) {

        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(LocalDateTime.class, LocalDateTimeSerializer.getInstance());

        Gson gson = builder.create();

        Content contentObject = gson.fromJson(jsonString, Content.class);

        return contentObject;
    }

    /**
     * Appends to the given list and returns it, or starts a new list when it is null, so one list
     * can be passed across several contents. Example: a template file A and values holding A and B
     * give [A, B] if containsIn finds A already present.
     */
    ArrayList<MediaFile> getAllRequiredMediaFiles(String storageType, ArrayList<MediaFile> mediaFiles) {

        if (mediaFiles == null)
            mediaFiles = new ArrayList<>();

        if (template != null && template.templateElements != null) {
            for (TemplateElement element : template.templateElements) {
                // Placeholders are skipped, and only elements of media type contribute their
                // drawable.
                if (element != null
                        && !element.isPlaceHolder()
                        && element.getType() == ContentValue.TYPE_MEDIA_FILE) {

                    // The cast relies on a media-typed element holding a MediaFile in drawable.
                    final MediaFile mediaFile = (MediaFile) element.drawable;

                    if (mediaFile != null && !mediaFile.containsIn(mediaFiles)) {
                        // The storage type is set on the shared MediaFile itself, and a file that
                        // is already in the list keeps its earlier storage type.
                        mediaFile.storageType = storageType;
                        mediaFiles.add(mediaFile);
                    }
                }
            }
        }

        // A null values list is swapped for an empty one, so the loop simply runs zero times.
        for (ContentValue cv : this.contentValues != null ? this.contentValues : new ArrayList<ContentValue>()) {

            if (cv != null
                    && cv.getType() == ContentValue.TYPE_MEDIA_FILE
                    && cv.mediaFile != null
                    && !cv.mediaFile.containsIn(mediaFiles)) {

                cv.mediaFile.storageType = storageType;
                mediaFiles.add(cv.mediaFile);
            }
        }

        return mediaFiles;
    }
}
