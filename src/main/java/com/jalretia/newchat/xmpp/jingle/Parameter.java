/*
 * Holds one fixed key and value pair and renders it as a JSON-like object.
 */
package com.jalretia.newchat.xmpp.jingle;

/**
 * A key and value pair of a Jingle payload or feedback.
 */
public class Parameter {
    private final String mKey;
    private final String mValue;

    public Parameter(String key, String value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        // Joins the fields as they are: key "a" and value "b" give {"key":"a", "value":"b"}.
        return "{\"key\":\"" + mKey + "\", \"value\":\"" + mValue + "\"}";
    }
}
