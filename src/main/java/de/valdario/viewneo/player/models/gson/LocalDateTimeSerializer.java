package de.valdario.viewneo.player.models.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Handles serialization of joda time LocalDateTime objects
 * <p>
 * Public, unlike its siblings LocalDateSerializer and LocalTimeSerializer, because the cloud
 * models register it on their own GsonBuilders.
 */
public class LocalDateTimeSerializer implements JsonSerializer<LocalDateTime>, JsonDeserializer<LocalDateTime> {
	/**
	 * Date-times are written as, for example, "2020-03-07 14:05:09" (24-hour clock, no
	 * milliseconds, no zone).
	 */
	private final static String PATTERN = "yyyy-MM-dd HH:mm:ss";
	private static LocalDateTimeSerializer sInstance;

	private LocalDateTimeSerializer(){
	}

	public static LocalDateTimeSerializer getInstance(){
		if(sInstance == null)
			sInstance = new LocalDateTimeSerializer();

		return sInstance;
	}

	@Override
	public LocalDateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		DateTimeFormatter fmt = DateTimeFormat.forPattern(PATTERN);
		LocalDateTime result = null;
		try {
			// An unparseable date-time does not abort parsing.
			result = fmt.parseLocalDateTime(json.getAsString());
		} catch (Exception e) {
			e.printStackTrace();
			// Instead the field becomes the current date and time in the device's default time
			// zone, and only the stack trace records it.
			result = LocalDateTime.now();
		}

		return result;
	}

	@Override
	public JsonElement serialize(LocalDateTime src, Type typeOfSrc, JsonSerializationContext context) {
		DateTimeFormatter fmt = DateTimeFormat.forPattern(PATTERN);
		JsonPrimitive primitive = null;
		try {
			// If formatting fails (e.g. a null value), the current date and time is written in
			// place of the value.
			primitive = new JsonPrimitive(src.toString(fmt));
		} catch (Exception e) {
			e.printStackTrace();
			primitive = new JsonPrimitive(LocalDateTime.now().toString(fmt));
		}

		return primitive;
	}
}
