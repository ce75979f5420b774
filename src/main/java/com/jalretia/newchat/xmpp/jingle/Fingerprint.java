/*
 * Immutable record of a hash name, its value and a setup string, each set once in the constructor;
 * ContentTransport keeps a list of these.
 */
package com.jalretia.newchat.xmpp.jingle;

public class Fingerprint {
    private final String mHash;
    private final String mValue;
    private final String mSetup;

    public Fingerprint(String hash, String value, String setup) {
        mHash = hash;
        mValue = value;
        mSetup = setup;
    }

    public String getHash() {
        return mHash;
    }

    public String getValue() {
        return mValue;
    }

    public String getSetup() {
        return mSetup;
    }

    @Override
    public String toString() {
        // All three values are always written, and a null field prints as the text null inside the
        // quotes.
        return "{" +
                "\"hash\":\"" + mHash + "\", " +
                "\"value\":\"" + mValue + "\", " +
                "\"setup\":\"" + mSetup + "\"" +
                '}';
    }
}
