/*
 * Builds one shared Gson with this package's adapters for booleans, Joda dates and times, media
 * files, playlist states and template elements. It is created on the first getGson call, and later
 * calls return the same object.
 */
package de.valdario.viewneo.player.models.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.valdario.viewneo.player.models.cloud.MediaFile;
import de.valdario.viewneo.player.models.cloud.TemplateElement;
import de.valdario.viewneo.player.views.playlist.playback.provider.playlistStates.PlaylistState;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * Provides a cached instance of a GSON parser
 */
public class GsonFactory {
	private static Gson GSON;

	public static Gson getGson() {
		if (GSON == null) {
			GsonBuilder builder = new GsonBuilder();

			// Both the primitive and the boxed type need an entry, since Gson matches adapters
			// registered this way by exact type.
			builder.registerTypeAdapter(boolean.class, BooleanSerializer.getInstance());
			builder.registerTypeAdapter(Boolean.class, BooleanSerializer.getInstance());
			builder.registerTypeAdapter(LocalDateTime.class, LocalDateTimeSerializer.getInstance());
			builder.registerTypeAdapter(LocalDate.class, LocalDateSerializer.getInstance());
			builder.registerTypeAdapter(LocalTime.class, LocalTimeSerializer.getInstance());
			builder.registerTypeAdapter(MediaFile.class, MediaFileSerializer.getInstance());
			builder.registerTypeAdapter(PlaylistState.class, PlaylistStateSerializer.getInstance());
			builder.registerTypeAdapter(TemplateElement.class, TemplateElementSerializer.getInstance());

			// Only fields marked @Expose are read or written, and unmarked fields are skipped in
			// both directions.
			builder.excludeFieldsWithoutExposeAnnotation();
			GSON = builder.create();
		}

		return GSON;

	}

}
