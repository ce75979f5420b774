/*
 * Stores one feedback entry as id, type and subtype strings, with a list of parameters appended
 * after construction; both ContentDescription and ContentDescriptionPayload keep lists of these.
 * toString writes the three strings and adds the parameters only when there are some.
 */
package com.jalretia.newchat.xmpp.jingle;

import java.util.ArrayList;

public class Feedback {
    private final String mId;
    private final String mType;
    private final String mSubtype;
    /**
     * Created empty and never replaced, so getParameters returns the live list.
     */
    private final ArrayList<Parameter> mParameters;

    public Feedback(String id, String type, String subtype) {
        mId = id;
        mType = type;
        mSubtype = subtype;
        mParameters = new ArrayList<Parameter>();
    }

    public String getId() {
        return mId;
    }

    public String getType() {
        return mType;
    }

    public String getSubtype() {
        return mSubtype;
    }

    public ArrayList<Parameter> getParameters() {
        return mParameters;
    }

    public void addParameter(Parameter parameter) {
        mParameters.add(parameter);
    }

    @Override
    public String toString() {
        String result = "{"
                + "\"id\":\"" + mId + "\", "
                + "\"type\":\"" + mType + "\", "
                + "\"subtype\":\"" + mSubtype + "\"";

        if(mParameters.size() > 0) {
            result += ", \"parameters\":" + mParameters.toString();
        }

        result += "}";

        return result;
    }
}
