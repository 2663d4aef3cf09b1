/*
 * Converts booleans to and from JSON, writing 1 or 0 and reading either numbers or the strings
 * "true" and "false" in any letter case.
 */
package de.valdario.viewneo.player.models.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Handles the serialization of booleans
 */
public class BooleanSerializer implements JsonSerializer<Boolean>, JsonDeserializer<Boolean> {
	private static BooleanSerializer sInstance;

	private BooleanSerializer() {
	}

	public static BooleanSerializer getInstance() {
		if (sInstance == null)
			sInstance = new BooleanSerializer();

		return sInstance;
	}

	@Override
	public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		try {
			// Only exactly 1 is true, so 0 and 2 both give false; a JSON true or the string "TRUE"
			// fails to parse as an int and lands in the catch.
			return json.getAsInt() == 1;
		} catch (NumberFormatException nfe) {
			// happens, when boolean is implemented as string
			if (json.getAsString().toLowerCase().equals("true")) {
				return true;
			} else if (json.getAsString().toLowerCase().equals("false")) {
				return false;
			}
		}
		// Reached for text such as "yes" that is neither a number nor true or false.
		throw new JsonParseException("Boolean should be in numerical or String format: 0 = false, 1 = true");
	}

	@Override
	public JsonElement serialize(Boolean src, Type typeOfSrc, JsonSerializationContext context) {
		// True is written as 1 and false as 0, which deserialize reads back unchanged.
		return new JsonPrimitive(src ? 1 : 0);
	}
}
