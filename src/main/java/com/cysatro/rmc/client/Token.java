/*
 * Plain holder for a maintenance level, a duid and a token string, all set once by the constructor
 * and read back only through getters.
 */
package com.cysatro.rmc.client;

public class Token {

    private int    maintenanceLevel;
    private String duid;
    private String token;

    public Token(int maintenanceLevel, String duid, String token) {
        super();
        this.maintenanceLevel = maintenanceLevel;
        this.duid = duid;
        this.token = token;
    }

    public int getMaintenanceLevel() {
        return maintenanceLevel;
    }

    public String getDuid() {
        return duid;
    }

    public String getToken() {
        return token;
    }
}
