package com.cysatro.common.shared;

import com.google.gson.JsonElement;

/**
 * Holds a piece of JSON as it came, to be read later as the type the reader expects.
 */
public class JsonWraper {

    /**
     * The element may be null. stringValue and the Gson adapter treat null like JSON null.
     */
    private final JsonElement element;

    public JsonWraper(JsonElement element) {
        this.element = element;
    }

    public JsonElement getElement() {
        return element;
    }

    /**
     * The text of a JSON string or number; other JSON as its JSON text.
     */
    public String stringValue() {
        // Java null and JSON null both give null.
        if (element == null || element.isJsonNull()) {
            return null;
        }
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }
}
