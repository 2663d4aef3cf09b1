/*
 * Stores a playlist state as an object holding a numeric "rule" and a "data" object. Writing
 * records the state's own rule beside its serialized fields. Reading looks up the rule to pick the
 * concrete state class (default, sequential or random), then parses "data" with the shared
 * GsonFactory instance.
 */
package de.valdario.viewneo.player.models.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.valdario.viewneo.player.models.cloud.PlaylistEntry;
import de.valdario.viewneo.player.views.playlist.playback.provider.playlistStates.DefaultPlaylistState;
import de.valdario.viewneo.player.views.playlist.playback.provider.playlistStates.PlaylistState;
import de.valdario.viewneo.player.views.playlist.playback.provider.playlistStates.RandomPlaylistState;
import de.valdario.viewneo.player.views.playlist.playback.provider.playlistStates.SequentialPlaylistState;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

class PlaylistStateSerializer implements JsonDeserializer<PlaylistState>, JsonSerializer<PlaylistState> {
	/**
	 * Keys are the PlaylistEntry playback rule constants, which must match what
	 * getPlaybackRuleOfThisState returns for a state to round-trip.
	 */
	private final static Map<Integer, Class> playbackStates = new TreeMap<>();
	private final static String DATA = "data",
			RULE = "rule";
	private static PlaylistStateSerializer sInstance;

	static {
		playbackStates.put(PlaylistEntry.PLAYBACK_RULE_DEFAULT, DefaultPlaylistState.class);
		playbackStates.put(PlaylistEntry.PLAYBACK_RULE_SEQUENTIAL, SequentialPlaylistState.class);
		playbackStates.put(PlaylistEntry.PLAYBACK_RULE_RANDOM, RandomPlaylistState.class);
	}

	private PlaylistStateSerializer() {
	}

	public static PlaylistStateSerializer getInstance() {
		if (sInstance == null)
			sInstance = new PlaylistStateSerializer();

		return sInstance;
	}

	@Override
	public PlaylistState deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		JsonObject jsonObject = json.getAsJsonObject();
		JsonElement jsonElement = jsonObject.get(RULE);
		// A missing "rule" is treated as 0.
		int rule = (jsonElement != null) ? jsonElement.getAsInt() : 0;
		JsonElement element = jsonObject.get(DATA);

		return (PlaylistState) GsonFactory.getGson().fromJson(element, playbackStates.get(rule));
	}

	@Override
	public JsonElement serialize(PlaylistState src, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject jsonObject = new JsonObject();
		jsonObject.add(RULE, new JsonPrimitive(src.getPlaybackRuleOfThisState()));
		// Passing the runtime class makes Gson write the concrete state's exposed fields. This
		// adapter is registered only for the PlaylistState type itself, so it is not looked up
		// again.
		jsonObject.add(DATA, context.serialize(src, src.getClass()));
        return jsonObject;
	}
}
