/*
 * Pairs a semantics string with a list of content names, keeping the list the caller passed rather
 * than a copy.
 */
package com.jalretia.newchat.xmpp.jingle;

import java.util.ArrayList;

public class GroupData {

    private final String mSemantics;
    private final ArrayList<String> mContents;

    public GroupData(String semantics, ArrayList<String> contents) {
        mSemantics = semantics;
        mContents = contents;
    }

    public String getSemantics() {
        return mSemantics;
    }

    public ArrayList<String> getContents() {
        return mContents;
    }

    @Override
    public String toString() {
        // Content names print through ArrayList.toString without quotes, e.g. {"semantics":"x",
        // "contents":[audio, video]}.
        return "{" +
                "\"semantics\":\"" + mSemantics + '"' +
                ", \"contents\":" + mContents.toString() +
                '}';
    }
}
