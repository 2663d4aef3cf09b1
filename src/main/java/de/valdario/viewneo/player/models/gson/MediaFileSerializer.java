/*
 * Converts MediaFile objects, whose attachable may be a Website, PhysicalFile or Content depending
 * on the attachableType string. The base fields go through a private Gson that has no MediaFile
 * adapter. The attachable part goes through the shared GsonFactory instance, with its concrete
 * class chosen by name.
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

import de.valdario.viewneo.player.models.cloud.Attachable;
import de.valdario.viewneo.player.models.cloud.Content;
import de.valdario.viewneo.player.models.cloud.MediaFile;
import de.valdario.viewneo.player.models.cloud.PhysicalFile;
import de.valdario.viewneo.player.models.cloud.Website;
import de.valdario.viewneo.player.views.playlist.playback.provider.playlistStates.PlaylistState;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class MediaFileSerializer implements JsonDeserializer<MediaFile>, JsonSerializer<MediaFile> {
	/**
	 * Maps attachableType text to the class used to parse the attachable JSON; the lookup returns
	 * null for a name not listed here.
	 */
	private final static Map<String, Class> attachableTypes = new TreeMap<>();

	static {
		attachableTypes.put("Website", Website.class);
		attachableTypes.put("PhysicalFile", PhysicalFile.class);
		attachableTypes.put("Content", Content.class);
	}

	private static MediaFileSerializer sInstance;
	/**
	 * Leaving out a MediaFile adapter here keeps the fromJson call below from calling this
	 * deserializer again in an endless loop.
	 */
	private static Gson GSON;

	private MediaFileSerializer() {
		if (GSON == null) {
			GsonBuilder builder = new GsonBuilder();

			builder.registerTypeAdapter(boolean.class, BooleanSerializer.getInstance());
			builder.registerTypeAdapter(Boolean.class, BooleanSerializer.getInstance());
			builder.registerTypeAdapter(LocalDateTime.class, LocalDateTimeSerializer.getInstance());
			builder.registerTypeAdapter(LocalDate.class, LocalDateSerializer.getInstance());
			builder.registerTypeAdapter(LocalTime.class, LocalTimeSerializer.getInstance());
			builder.registerTypeAdapter(PlaylistState.class, PlaylistStateSerializer.getInstance());

			builder.excludeFieldsWithoutExposeAnnotation();
			GSON = builder.create();
		}
	}

	public static MediaFileSerializer getInstance() {
		if (sInstance == null)
			sInstance = new MediaFileSerializer();

		return sInstance;
	}

	@Override
	public MediaFile deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		// The base fields are parsed first so that attachableType is known before the nested
		// object is read.
		MediaFile mediaFile = GSON.fromJson(json, MediaFile.class);

		if (mediaFile.attachableType != null) {
			JsonObject attachableJson = json.getAsJsonObject().getAsJsonObject("attachable");
			// For example, an attachableType of "Website" makes the "attachable" object parse as a
			// Website, which is then stored as an Attachable.
			mediaFile.attachable = (Attachable) GsonFactory.getGson().fromJson(attachableJson, attachableTypes.get(mediaFile.attachableType));
		}

		return mediaFile;
	}

	@Override
	public JsonElement serialize(MediaFile src, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject jsonElement = (JsonObject) GSON.toJsonTree(src);
		if (src.attachableType != null && src.attachable != null) {
			// The attachable is written only when both the type and the object are set, and it
			// replaces any attachable entry already in the tree.
			JsonObject jsonAttachable = (JsonObject) GsonFactory.getGson().toJsonTree(src.attachable);
			jsonElement.add("attachable", jsonAttachable);
		}
		return jsonElement;
	}
}
