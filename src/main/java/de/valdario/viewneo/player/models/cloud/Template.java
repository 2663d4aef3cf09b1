/*
 * Carries a template id and its list of TemplateElements, and converts itself to and from JSON.
 * Each call builds its own Gson with BooleanSerializer for boxed and primitive boolean plus a
 * LocalDateTime adapter. Nested TemplateElements are handled by that same Gson instance, not by
 * their own JSON methods.
 */
package de.valdario.viewneo.player.models.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.Model;
import de.valdario.viewneo.player.models.gson.BooleanSerializer;
import de.valdario.viewneo.player.models.gson.LocalDateTimeSerializer;

import java.util.ArrayList;

import org.joda.time.LocalDateTime;

@SuppressWarnings("WeakerAccess")
public class Template extends Model {

    @Expose
    @SerializedName("id")
    public int id;

    /**
     * Has no initialiser, so it stays null when the JSON has no template_elements.
     */
    @Expose
    @SerializedName("template_elements")
    public ArrayList<TemplateElement> templateElements;

    @Override
    public String toJSON() {

        GsonBuilder builder = new GsonBuilder();
        // Both Boolean.class and boolean.class are registered because Gson matches registered
        // adapters by exact type; a primitive field would not pick up the boxed registration.
        builder.registerTypeAdapter(Boolean.class, BooleanSerializer.getInstance());
        builder.registerTypeAdapter(boolean.class, BooleanSerializer.getInstance());
        builder.registerTypeAdapter(LocalDateTime.class, LocalDateTimeSerializer.getInstance());
        Gson gson = builder.create();

        return gson.toJson(this);
    }

    @Override
    public Model fromJSON(String jsonString) {

        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Boolean.class, BooleanSerializer.getInstance());
        builder.registerTypeAdapter(boolean.class, BooleanSerializer.getInstance());
        builder.registerTypeAdapter(LocalDateTime.class, LocalDateTimeSerializer.getInstance());
        Gson gson = builder.create();

        // Returns a new Template and leaves the receiver unmodified.
        return gson.fromJson(jsonString, Template.class);
    }
}
