/*
 * Immutable header extension entry of id, senders and URI strings, stored in ContentDescription's
 * header extension list.
 */
package com.jalretia.newchat.xmpp.jingle;

public class HeaderExtension {
    private final String mId;
    private final String mSenders;
    private final String mUri;

    public HeaderExtension(String id, String senders, String uri) {
        mId = id;
        mSenders = senders;
        mUri = uri;
    }

    public String getId() {
        return mId;
    }

    public String getSenders() {
        return mSenders;
    }

    public String getUri() {
        return mUri;
    }

    @Override
    public String toString() {
        // All three fields are always written; the key for the URI is "Uri", so anything matching
        // keys in this text must use that exact case.
        return "{" +
                "\"id\":\"" + mId + "\", " +
                "\"senders\":\"" + mSenders + "\", " +
                "\"Uri\":\"" + mUri + "\"" +
                '}';
    }
}
