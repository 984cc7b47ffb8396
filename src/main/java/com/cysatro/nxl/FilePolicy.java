package com.cysatro.nxl;

/**
 * The policy a file is protected under, kept as JSON in its ".FilePolicy" section.
 */
public class FilePolicy {

    private String issuer;
    private int id;
    private String name;
    private Rights[] rights;

    public FilePolicy(String issuer, int id, String name, Rights[] rights) {
        this.issuer = issuer;
        this.id = id;
        this.name = name;
        this.rights = rights;
    }

    /**
     * The rights this policy grants.
     */
    public Rights[] getEffectiveRights() {
        // A shallow copy: callers can't change the array, but the Rights objects are shared. Empty
        // when the policy has none.
        return rights == null ? new Rights[0] : rights.clone();
    }
}
