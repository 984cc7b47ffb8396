/*
 * Carries a server answer between JSON text and Java objects. Results and extra stay as raw JSON
 * trees in JsonWraper, so each reader picks the type it wants. The shared Gson, with its
 * JsonWraper adapter, does both directions.
 */
package com.cysatro.common.shared;

import com.cysatro.common.util.GsonUtils;
import com.google.gson.JsonElement;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A server's answer: {"statusCode": 200, "message": "...", "results": {...}, "extra": ...}. Any
 * status code but 200 is an error.
 */
public class JsonResponse {

    private int statusCode;
    private String message;
    private Map<String, JsonWraper> results = new LinkedHashMap<String, JsonWraper>();
    private JsonWraper extra;

    /**
     * Gson uses this when parsing. Because it runs the field initializers, a response without
     * "results" gets an empty map rather than null.
     */
    private JsonResponse() {
    }

    public JsonResponse(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public static JsonResponse fromJson(String json) {
        return GsonUtils.GSON.fromJson(json, JsonResponse.class);
    }

    public String toJson() {
        return GsonUtils.GSON.toJson(this);
    }

    public boolean hasError() {
        // Only 200 counts as success; 201 or 204 also reports an error.
        return statusCode != HttpURLConnection.HTTP_OK;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void putResult(String name, Object value) {
        // The value is turned into a JSON tree now, so later changes to it don't show in the
        // response.
        results.put(name, new JsonWraper(GsonUtils.GSON.toJsonTree(value)));
    }

    public String getResultAsString(String name) {
        JsonWraper value = results.get(name);
        return value == null ? null : value.stringValue();
    }

    public Map<String, JsonWraper> getResultAsMap(String name) {
        Map<String, JsonWraper> map = new LinkedHashMap<String, JsonWraper>();
        JsonWraper value = results.get(name);
        // A missing result, or one that is not a JSON object, gives an empty map, never null.
        if (value != null && value.getElement().isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : value.getElement().getAsJsonObject()
                    .entrySet()) {
                map.put(entry.getKey(), new JsonWraper(entry.getValue()));
            }
        }
        return map;
    }

    public void setExtra(Object extra) {
        this.extra = new JsonWraper(GsonUtils.GSON.toJsonTree(extra));
    }

    public <T> T getExtra(Class<T> type) {
        return extra == null ? null : GsonUtils.GSON.fromJson(extra.getElement(), type);
    }
}
