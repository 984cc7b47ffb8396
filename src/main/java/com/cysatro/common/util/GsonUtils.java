/*
 * Provides the one Gson setup shared by the JSON classes, with an adapter that passes a
 * JsonWraper's tree through untouched in both directions.
 */
package com.cysatro.common.util;

import com.cysatro.common.shared.JsonWraper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public final class GsonUtils {

    /**
     * HTML escaping is off, so characters such as < > & = are written as-is instead of as unicode
     * escapes.
     */
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
            .registerTypeAdapter(JsonWraper.class, new WraperAdapter()).create();

    private GsonUtils() {
    }

    /**
     * Writes a {@link JsonWraper} as the JSON it holds, and reads any JSON into one.
     */
    public static final class WraperAdapter implements JsonSerializer<JsonWraper>, JsonDeserializer<JsonWraper> {

        @Override
        public JsonElement serialize(JsonWraper src, Type typeOfSrc, JsonSerializationContext context) {
            JsonElement element = src.getElement();
            // A wrapper around nothing is written as JSON null.
            return element == null ? JsonNull.INSTANCE : element;
        }

        @Override
        public JsonWraper deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // Keeps the element unconverted; the reader chooses its type later.
            return new JsonWraper(json);
        }
    }
}
