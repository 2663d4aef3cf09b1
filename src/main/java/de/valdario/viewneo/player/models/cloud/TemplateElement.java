/*
 * Represents one element of a template: drawableType names its kind, and drawable may hold the
 * Drawable that fills it. getType and isPlaceHolder classify the element from those two fields
 * alone. JSON conversion uses a per-call Gson set up the same way as Template's.
 */
package de.valdario.viewneo.player.models.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.Model;
import de.valdario.viewneo.player.models.gson.BooleanSerializer;
import de.valdario.viewneo.player.models.gson.LocalDateTimeSerializer;

import org.joda.time.LocalDateTime;

@SuppressWarnings("WeakerAccess")
public class TemplateElement extends Model {

    @Expose
    @SerializedName("id")
    public int id;

    @Expose
    @SerializedName("drawable_type")
    public String drawableType;

    /**
     * Has no Expose marker, but the Gson instances below do not call
     * excludeFieldsWithoutExposeAnnotation, so that marker would not decide whether it is
     * converted.
     */
    public Drawable drawable;

    /**
     * Results of getType; anything else gives -1.
     */
    public static final int TYPE_FORM = 0;
    public static final int TYPE_MEDIA_FILE = 1;
    public static final int TYPE_TEXT = 2;

    @Override
    public String toJSON() {

        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Boolean.class, BooleanSerializer.getInstance());
        builder.registerTypeAdapter(boolean.class, BooleanSerializer.getInstance());
        builder.registerTypeAdapter(LocalDateTime.class, LocalDateTimeSerializer.getInstance());
        Gson gson = builder.create();

        return gson.toJson(this);
    }

    @Override
    public TemplateElement fromJSON(String json) {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Boolean.class, BooleanSerializer.getInstance());
        builder.registerTypeAdapter(boolean.class, BooleanSerializer.getInstance());
        builder.registerTypeAdapter(LocalDateTime.class, LocalDateTimeSerializer.getInstance());
        Gson gson = builder.create();

        return gson.fromJson(json, TemplateElement.class);
    }

    public int getType() {

        // A missing drawable takes precedence over drawableType, so a placeholder (type named,
        // drawable absent) reports TYPE_FORM.
        if (this.drawable == null) {
            return TYPE_FORM;
        }

        // From here on drawableType must be non-null, since equals is called on it. Matching is
        // exact and case-sensitive: TextElement gives TYPE_TEXT, MediaFile gives TYPE_MEDIA_FILE,
        // any other text gives -1.
        if (this.drawableType.equals("TextElement")) {
            return TYPE_TEXT;
        }

        if (this.drawableType.equals("MediaFile")) {
            return TYPE_MEDIA_FILE;
        }

        return -1;
    }

    public boolean isPlaceHolder() {

        // An element with neither a type nor a drawable is not a placeholder, although getType
        // still calls it a form.
        return this.drawableType != null && this.drawable == null;

    }
}
