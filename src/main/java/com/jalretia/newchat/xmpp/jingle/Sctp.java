/*
 * Immutable record of an Sctp entry's number, protocol and streams, all kept as strings;
 * ContentTransport collects these through addSctp.
 */
package com.jalretia.newchat.xmpp.jingle;

public class Sctp {
    private final String mNumber;
    private final String mProtocol;
    private final String mStreams;

    public Sctp(String number, String protocol, String streams) {
        mNumber = number;
        mProtocol = protocol;
        mStreams = streams;
    }

    public String getNumber() {
        return mNumber;
    }

    public String getProtocol() {
        return mProtocol;
    }

    public String getStreams() {
        return mStreams;
    }

    @Override
    public String toString() {
        // Every field is quoted as a string, including number and streams, e.g. {"number":"1",
        // "protocol":"p", "streams":"2"}.
        return "{"
                + "\"number\":\"" + mNumber + "\", "
                + "\"protocol\":\"" + mProtocol + "\", "
                + "\"streams\":\"" + mStreams + "\""
                + '}';
    }
}
