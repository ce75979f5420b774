/*
 * Lists the Jingle session end reasons with their wire strings and converts between the two
 * through a map built when the enum loads. Each constant also carries a human-readable text that
 * starts equal to its wire string and can be replaced later.
 */
package com.jalretia.newchat.xmpp.jingle;

import java.util.HashMap;
import java.util.Map;

public enum Reason {

    ALTERNATIVE_SESSION("alternative-session"),
    BUSY("busy"),
    CANCEL("cancel"),
    CONNECTIVITY_ERROR("connectivity-error"),
    DECLINE("decline"),
    EXPIRED("expired"),
    FAILED_APPLICATION("failed-application"),
    FAILED_TRANSPORT("failed-transport"),
    GENERAL_ERROR("general-error"),
    GONE("gone"),
    INCOMPATIBLE_PARAMETERS("incompatible-parameters"),
    MEDIA_ERROR("media-error"),
    SECURITY_ERROR("security-error"),
    SUCCESS("success"),
    TIMEOUT("timeout"),
    UNSUPPORTED_APPLICATIONS("unsupported-applications"),
    UNSUPPORTED_TRANSPORTS("unsupported-transports");

    private final String mText;
    private static final Map<String, Reason> mStringToType = new HashMap<String, Reason>();
    /**
     * Not final: each constant is a single shared instance, so setHumanReadableReason changes the
     * text seen by every user of that constant for the rest of the run.
     */
    private String mReadable;

    static {
        for(Reason type : values()) {
            mStringToType.put(type.toString(), type);
        }
    }

    Reason(String text) {
        this.mText = text;
        this.mReadable = text;
    }

    public void setHumanReadableReason(String reason) {
        mReadable = reason;
    }

    public String getHumanReadableReason() {
        return mReadable;
    }

    public static Reason fromString(String typeString) {
        Reason type = mStringToType.get(typeString);

        // Unknown or null text throws a RuntimeException; e.g. fromString("busy") returns BUSY but
        // "Busy" throws.
        if(type == null) {
            throw new RuntimeException("Invalid Reason Type");
        }

        return type;
    }

    @Override
    public String toString() {
        return this.mText;
    }
}
