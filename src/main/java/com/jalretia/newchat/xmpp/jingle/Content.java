/*
 * Holds one Jingle content entry: fixed creator, name and senders strings plus a replaceable
 * description and transport, and renders them as JSON-like text for logging.
 */
package com.jalretia.newchat.xmpp.jingle;

public class Content {

    private final String mCreator;
    private final String mName;
    private final String mSenders;
    private ContentDescription mDescription;
    private ContentTransport mTransport;

    public Content(String creator, String name, String senders) {
        mCreator = creator;
        mName = name;
        mSenders = senders;
        // Starts with an empty description and an empty transport, so getters and toString see
        // real objects unless a setter later passes null.
        mDescription = new ContentDescription("", "", "", "");
        mTransport = new ContentTransport();
    }

    public void setDescription(ContentDescription description) {
        mDescription = description;
    }

    public ContentDescription getDescription() {
        return mDescription;
    }

    public void setTransport(ContentTransport transport) {
        mTransport = transport;
    }

    public ContentTransport getTransport() {
        return mTransport;
    }

    public String getCreator() {
        return mCreator;
    }

    public String getName() {
        return mName;
    }

    public String getSenders() {
        return mSenders;
    }

    @Override
    public String toString() {
        // Description and transport write their own "description": and "transport": keys, so they
        // are appended bare, e.g. {"creator":"initiator", "name":"a", "senders":"both",
        // "description":{...}, "transport":{...}}.
        return "{"
                + "\"creator\":\"" + mCreator + "\", "
                + "\"name\":\"" + mName + "\", "
                + "\"senders\":\"" + mSenders + "\", "
                + mDescription + ", "
                + mTransport + "}";
    }
}
