package com.cysatro.common.shared;

public class JsonMembership {

    /**
     * Set only by Gson from JSON.
     */
    private String id;

    public String getId() {
        return id;
    }

    /**
     * The membership is shown by its name, NAME@tenant, in choosers.
     */
    @Override
    public String toString() {
        // Null when the JSON carried no id.
        return id;
    }
}
