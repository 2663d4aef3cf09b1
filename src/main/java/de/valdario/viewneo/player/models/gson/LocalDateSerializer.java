/*
 * Reads and writes Joda LocalDate values as text in the year-month-day pattern. Unparsable input
 * is read as null, while a failed write falls back to today's date.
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

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Handles serialization of joda time LocalDate objects
 */
public class LocalDateSerializer implements JsonSerializer<LocalDate>, JsonDeserializer<LocalDate> {
	/**
	 * Both directions use this pattern, so a written date parses back with it.
	 */
	private final static String PATTERN = "yyyy-MM-dd";
	private static LocalDateSerializer sInstance;

	private LocalDateSerializer(){
	}

	public static LocalDateSerializer getInstance(){
		if(sInstance == null)
			sInstance = new LocalDateSerializer();

		return sInstance;
	}

	@Override
	public LocalDate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		DateTimeFormatter fmt = DateTimeFormat.forPattern(PATTERN);
		LocalDate result = null;
		try {
			// Any text that does not match, such as a time appended after the date, throws and
			// ends in the catch.
			result = fmt.parseLocalDate(json.getAsString());
		} catch (Exception e) {
			e.printStackTrace();
			// Instead the field is left null, and only the stack trace records it.
			result = null;
		}

		return result;
	}

	@Override
	public JsonElement serialize(LocalDate src, Type typeOfSrc, JsonSerializationContext context) {
		DateTimeFormatter fmt = DateTimeFormat.forPattern(PATTERN);
		JsonPrimitive primitive = null;
		try {
			primitive = new JsonPrimitive(src.toString(fmt));
		} catch (Exception e) {
			e.printStackTrace();
			// If src is null, toString throws, so today's date in the same pattern is written
			// instead of aborting the whole serialization.
			primitive = new JsonPrimitive(LocalDate.now().toString(fmt));
		}

		return primitive;
	}
}
