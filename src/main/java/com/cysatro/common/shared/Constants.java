/*
 * Declares shared enums for login kinds, account status and allow/deny results, plus string key
 * constants; it holds no logic.
 */
package com.cysatro.common.shared;

public interface Constants {
    public enum LoginType {

        DB, SAML, GOOGLE, FACEBOOK, YAHOO

    }

    public enum Status {
        ACTIVE, PENDING, DISABLED
    }

    public enum AccessResult {
        DENY, ALLOW
    }

     /* User preference keys */
     public static final String USER_PREF_LANDING_PAGE = "lPage";
    public static final String WELCOME_PAGE_VIDEO_URL = "welcome_page_video_url";
    public static final String VIEWER_URL = "viewer_url";
}
