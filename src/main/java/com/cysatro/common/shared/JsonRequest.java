/*
 * Gathers named parameters in insertion order and serializes the whole object with the shared
 * Gson.
 */
package com.cysatro.common.shared;

import com.cysatro.common.util.GsonUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request body: {"parameters": {name: value, ...}}.
 */
public class JsonRequest {

    private Map<String, Object> parameters = new LinkedHashMap<String, Object>();

    public void addParameter(String name, Object value) {
        // A repeated name replaces the earlier value but keeps its first position.
        parameters.put(name, value);
    }

    public String toJson() {
        return GsonUtils.GSON.toJson(this);
    }
}
