/*
 * Holds the fields of a share request, set one by one through setters; each recipient is a nested
 * object holding only an email.
 */
package com.cysatro.common.shared;

import java.util.List;

/**
 * A document shared with recipients, as sent to the server.
 */
public class JsonSharing {

    private String duid;
    private String membershipId;
    private int permissions;
    private String metadata;
    private String fileName;
    private List<JsonRecipient> recipients;

    public void setDuid(String duid) {
        this.duid = duid;
    }

    public void setMembershipId(String membershipId) {
        this.membershipId = membershipId;
    }

    public void setPermissions(int permissions) {
        this.permissions = permissions;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setRecipients(List<JsonRecipient> recipients) {
        // The list is stored as given, not copied, so later changes to it show here.
        this.recipients = recipients;
    }

    public static class JsonRecipient {

        private String email;

        public void setEmail(String email) {
            this.email = email;
        }
    }
}
