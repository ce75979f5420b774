/*
 * Groups source ssrc strings under one semantics value; addSource appends to a list created empty
 * in the constructor, and getSources returns that live list.
 */
package com.jalretia.newchat.xmpp.jingle;

import java.util.ArrayList;

public class SourceGroup {

    private final String mSemantics;
    private final ArrayList<String> mSources;

    public SourceGroup(String semantics) {
        mSemantics = semantics;
        mSources = new ArrayList<String>();
    }

    public String getSemantics() {
        return mSemantics;
    }

    public void addSource(String source) {
        mSources.add(source);
    }

    public ArrayList<String> getSources() {
        return mSources;
    }

    @Override
    public String toString() {
        String result = "{" +
                "\"semantics\":\"" + mSemantics + "\"";

        // With no sources added the output is just {"semantics":"..."}; otherwise the strings
        // follow unquoted, e.g. "sources":[1, 2].
        if(mSources.size() > 0) {
            result += ", \"sources\":" + mSources.toString();
        }

        result += "}";

        return result;
    }
}
