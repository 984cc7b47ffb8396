package com.cysatro.common.shared;

/**
 * One object asked for in a heartbeat, with the serial number of the copy the client holds.
 */
public class HeartbeatItem {

    /**
     * Both fields have no getters and are read only when Gson serializes this object.
     */
    private String name;
    private String serialNumber;

    public HeartbeatItem(String name, String serialNumber) {
        this.name = name;
        this.serialNumber = serialNumber;
    }
}
