// Part of the cloud stand-in (see CloudServer): reads and writes JSON with Gson.
// Objects become maps, arrays lists, numbers BigDecimal.
package cloudstandin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

final class Json {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
            .setObjectToNumberStrategy(ToNumberPolicy.BIG_DECIMAL).create();

    private Json() {
    }

    static Object read(String text) {
        return GSON.fromJson(text, Object.class);
    }

    static String write(Object value) {
        return GSON.toJson(value);
    }
}
