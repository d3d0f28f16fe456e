package jp.dalvolix.stdout.peta;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * Reads and writes the flat JSON objects of peta.json and cache.json.
 */
public class JsonUtils {

	/**
	 * @return the object's members in file order, each scalar value as its text
	 * @throws IOException when the text is not a JSON object
	 */
	static Map<String, String> parse(String json) throws IOException {
		try {
			final Map<String, String> map = new LinkedHashMap<>();
			for (Map.Entry<String, JsonElement> e : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
				map.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
			}
			return map;
		} catch (JsonParseException | IllegalStateException e) {
			throw new IOException(e);
		}
	}

	static String stringify(Map<String, String> map) {
		return new GsonBuilder().disableHtmlEscaping().create().toJson(map);
	}
}
