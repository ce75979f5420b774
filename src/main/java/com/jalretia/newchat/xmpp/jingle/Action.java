/*
 * Maps each Jingle action to its wire text and back. The constructor stores the text and toString
 * returns it. A static map, built once when the class loads, lets fromString find the constant
 * from its text.
 */
package com.jalretia.newchat.xmpp.jingle;

import java.util.HashMap;
import java.util.Map;

/**
 * Jingle actions. Each constant's text is its wire form and its key for fromString.
 */
public enum Action {

    CONTENT_ACCEPT("content-accept"),
    CONTENT_ADD("content-add"),
    CONTENT_MODIFY("content-modify"),
    CONTENT_REJECT("content-reject"),
    CONTENT_REMOVE("content-remove"),
    DESCRIPTION_INFO("description-info"),
    SECURITY_INFO("security-info"),
    SESSION_ACCEPT("session-accept"),
    SESSION_INFO("session-info"),
    SESSION_INITIATE("session-initiate"),
    SESSION_TERMINATE("session-terminate"),
    TRANSPORT_ACCEPT("transport-accept"),
    TRANSPORT_INFO("transport-info"),
    TRANSPORT_REJECT("transport-reject"),
    TRANSPORT_REPLACE("transport-replace");

    private final String mText;
    /**
     * Filled by the static block after all constants exist. Keys are toString results, so two
     * constants with the same text would leave only the later one reachable.
     */
    private static final Map<String, Action> mStringToType = new HashMap<String, Action>();

    static {
        for (Action type : values()) {
            // The key is the wire text, not the constant name: "session-initiate" maps to
            // SESSION_INITIATE.
            mStringToType.put(type.toString(), type);
        }
    }

    Action(String text) {
        this.mText = text;
    }

    /**
     * Exact-match lookup. Unknown text or null throws RuntimeException.
     */
    public static Action fromString(String typeString) {
        Action type = mStringToType.get(typeString);
        if (type == null) {
            throw new RuntimeException("Invalid Action Type");
        }
        return type;
    }

    @Override
    public String toString() {
        return this.mText;
    }
}
