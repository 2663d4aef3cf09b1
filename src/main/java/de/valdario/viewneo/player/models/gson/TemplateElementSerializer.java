/*
 * Reads TemplateElement objects whose drawable may be a MediaFile or a TextElement, named by the
 * drawableType string. One private Gson parses the element's own fields. A second one parses the
 * drawable and also carries the MediaFile adapter, so a media file's attachable is resolved too.
 */
package de.valdario.viewneo.player.models.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.valdario.viewneo.player.models.cloud.Drawable;
import de.valdario.viewneo.player.models.cloud.MediaFile;
import de.valdario.viewneo.player.models.cloud.TemplateElement;
import de.valdario.viewneo.player.models.cloud.TextElement;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.LocalDateTime;

class TemplateElementSerializer implements JsonDeserializer<TemplateElement>, JsonSerializer<TemplateElement> {
	private static TemplateElementSerializer sInstance;

	/**
	 * Maps drawableType text to the class used for the "drawable" JSON.
	 */
	private final static Map<String, Class> drawableTypes = new TreeMap<>();

	static {
		drawableTypes.put("MediaFile", MediaFile.class);
		drawableTypes.put("TextElement", TextElement.class);
	}

	private static Gson GSON;
	private static Gson GSON_DRAWABLE;

	private TemplateElementSerializer() {
		// Both private Gsons are built together under this one check, the first time getInstance
		// creates the instance.
		if (GSON == null) {
			GsonBuilder builder = new GsonBuilder();

			builder.registerTypeAdapter(boolean.class, BooleanSerializer.getInstance());
			builder.registerTypeAdapter(LocalDateTime.class, LocalDateTimeSerializer.getInstance());

			builder.excludeFieldsWithoutExposeAnnotation();
			GSON = builder.create();

			GsonBuilder builderDrawable = new GsonBuilder();

			builderDrawable.registerTypeAdapter(boolean.class, BooleanSerializer.getInstance());
			builderDrawable.registerTypeAdapter(LocalDateTime.class, LocalDateTimeSerializer.getInstance());
			builderDrawable.registerTypeAdapter(MediaFile.class, MediaFileSerializer.getInstance());

			builderDrawable.excludeFieldsWithoutExposeAnnotation();
			GSON_DRAWABLE = builderDrawable.create();
		}
	}

	public static TemplateElementSerializer getInstance() {
		if (sInstance == null)
			sInstance = new TemplateElementSerializer();

		return sInstance;
	}

	@Override
	public TemplateElement deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		// GSON has no TemplateElement adapter, so this call does not reenter this deserializer.
		TemplateElement templateElement = GSON.fromJson(json, TemplateElement.class);

		if (templateElement.drawableType != null) {
            // The drawable is left unset when the key is absent or holds JSON null, even if
            // drawableType names a class.
            if (json.getAsJsonObject().get("drawable") != null && !json.getAsJsonObject().get("drawable").isJsonNull()) {
				JsonObject drawableJson = json.getAsJsonObject().getAsJsonObject("drawable");
				// For example, drawableType "MediaFile" routes through MediaFileSerializer, which
				// also fills in the media file's attachable.
				templateElement.drawable = (Drawable) GSON_DRAWABLE.fromJson(drawableJson, drawableTypes.get(templateElement.drawableType));
			}
		}
		return templateElement;
	}

	@Override
	public JsonElement serialize(TemplateElement src, Type typeOfSrc, JsonSerializationContext context) {
		return null;
	}
}
