/*
 * Maps the two content creator roles to and from their lowercase wire strings through a lookup map
 * filled once when the enum class loads.
 */
package com.jalretia.newchat.xmpp.jingle;

import java.util.HashMap;
import java.util.Map;

public enum ContentCreatorType {
    INITIATOR("initiator"),
    RESPONDER("responder");

    private final String mText;
    private static final Map<String, ContentCreatorType> mStringToType = new HashMap<String, ContentCreatorType>();

    static {
        // Keys are the toString() values, so fromString("initiator") returns INITIATOR.
        for(ContentCreatorType type : values()) {
            mStringToType.put(type.toString(), type);
        }
    }

    ContentCreatorType(String text) {
        this.mText = text;
    }

    public static ContentCreatorType fromString(String typeString) {
        ContentCreatorType type = mStringToType.get(typeString);

        // Any unmatched text, including null or a different case such as "Initiator", throws a
        // RuntimeException instead of returning null.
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
