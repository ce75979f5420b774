/*
 * Holds one source, keyed by its ssrc string, with parameters appended after construction;
 * ContentDescription keeps a list of these.
 */
package com.jalretia.newchat.xmpp.jingle;

import java.util.ArrayList;

public class Source {

    private final String mSsrc;
    private final ArrayList<Parameter> mParameters;

    public Source(String ssrc) {
        mSsrc = ssrc;
        mParameters = new ArrayList<Parameter>();
    }

    public String getSsrc() {
        return mSsrc;
    }

    public void addParameter(Parameter parameter) {
        mParameters.add(parameter);
    }

    public ArrayList<Parameter> getParameters() {
        return mParameters;
    }

    @Override
    public String toString() {
        String result = "{" +
                "\"ssrc\":\"" + mSsrc + "\"";

        // Parameters are written only when present, so a source with none renders as
        // {"ssrc":"42"}.
        if(mParameters.size() > 0) {
            result += ", \"parameters\":" + mParameters;
        }

        result += "}";

        return result;
    }
}
