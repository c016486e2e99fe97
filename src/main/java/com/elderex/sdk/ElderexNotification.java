/*
 * Holds the content of a notification fired for a geofence rule: a fixed title and icon, a short
 * text, and optional web page and passbook URLs. The three-argument constructor, used by
 * processEventForAreas, replaces the default short text with the message even when the message is
 * null; the no-argument constructor keeps the defaults.
 */
package com.elderex.sdk;

public class ElderexNotification {
    /**
     * Title and icon have no setters, so every notification keeps these defaults.
     */
    private String title = "ELDEREX";
    private String shortText = "New geofence";
    private int iconResId = android.R.drawable.ic_dialog_map;

    public String title() {
        return title;
    }

    public String shortText() {
        return shortText;
    }

    public final void setShortText(String value) {
        shortText = value;
    }

    public final int getIconResId() {
        return iconResId;
    }

    private String webPageUrl;

    public final String getWebPageUrl() {
        return webPageUrl;
    }

    public final void setWebPageUrl(String value) {
        webPageUrl = value;
    }

    private String passbookUrl;

    public final String getPassbookUrl() {
        return passbookUrl;
    }

    public final void setPassbookUrl(String value) {
        passbookUrl = value;
    }

    public ElderexNotification() {
        super();
    }

    public ElderexNotification(String message, String webPageUrl, String passbookUrl) {
        super();
        shortText = message;
        this.webPageUrl = webPageUrl;
        this.passbookUrl = passbookUrl;
    }
}
