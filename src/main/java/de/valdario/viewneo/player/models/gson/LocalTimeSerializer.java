/*
 * Reads and writes Joda LocalTime values as 24-hour hour:minute:second text, such as "14:05:30".
 * Unlike the date adapter, a failure in either direction falls back to the current time instead of
 * null.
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

import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Handles serialization of joda time LocalTime objects
 */
public class LocalTimeSerializer implements JsonSerializer<LocalTime>, JsonDeserializer<LocalTime> {
	private final static String PATTERN = "HH:mm:ss";
	private static LocalTimeSerializer sInstance;

	private LocalTimeSerializer(){
	}

	public static LocalTimeSerializer getInstance(){
		if(sInstance == null)
			sInstance = new LocalTimeSerializer();

		return sInstance;
	}

	@Override
	public LocalTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		DateTimeFormatter fmt = DateTimeFormat.forPattern(PATTERN);
		LocalTime result = null;
		try {
			// Text without the seconds, such as "14:05", does not match the pattern and throws.
			result = fmt.parseLocalTime(json.getAsString());
		} catch (Exception e) {
			e.printStackTrace();
			// The stack trace is printed and the field receives the moment of parsing, so callers
			// get a non-null time.
			result = LocalTime.now();
		}

		return result;
	}

	@Override
	public JsonElement serialize(LocalTime src, Type typeOfSrc, JsonSerializationContext context) {
		DateTimeFormatter fmt = DateTimeFormat.forPattern(PATTERN);
		JsonPrimitive primitive = null;
		try {
			primitive = new JsonPrimitive(src.toString(fmt));
		} catch (Exception e) {
			e.printStackTrace();
			// A null src makes toString throw, and the current time is written in its place.
			primitive = new JsonPrimitive(LocalTime.now().toString(fmt));
		}

		return primitive;
	}
}
