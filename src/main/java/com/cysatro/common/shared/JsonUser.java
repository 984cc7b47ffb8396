package com.cysatro.common.shared;

import java.util.List;

public class JsonUser {

    /**
     * This is 0 when the JSON has no userId.
     */
    private int userId;
    private String ticket;
    /** Time, in milliseconds since the epoch, until which the ticket is valid. */
    private long ttl;
    private String name;
    private List<JsonMembership> memberships;

    public int getUserId() {
        return userId;
    }

    public String getTicket() {
        return ticket;
    }

    public long getTtl() {
        return ttl;
    }

    public String getName() {
        return name;
    }

    public List<JsonMembership> getMemberships() {
        // Null when the JSON has no memberships list.
        return memberships;
    }
}
