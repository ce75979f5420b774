/*
 * Describes one payload type by id, name, clock rate and channel count, all kept as strings, with
 * ordered lists of parameters and feedback entries that callers append to. getParameter searches
 * the parameter list by key, and toString writes JSON-like text that leaves out either list when
 * it is empty.
 */
package com.jalretia.newchat.xmpp.jingle;

import java.util.ArrayList;

public class ContentDescriptionPayload {
    private final String mId;
    private final String mName;
    private final String mClockrate;
    private final String mChannels;
    /**
     * Created empty and never replaced; getParameters hands out this live list.
     */
    private final ArrayList<Parameter> mParameters;
    private final ArrayList<Feedback> mFeedbacks;

    public ContentDescriptionPayload(String id, String name, String clockRate, String channels) {
        mId = id;
        mName = name;
        mClockrate = clockRate;
        mChannels = channels;
        mParameters = new ArrayList<Parameter>();
        mFeedbacks = new ArrayList<Feedback>();
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getClockrate() {
        return mClockrate;
    }

    public String getChannels() {
        return mChannels;
    }

    public ArrayList<Parameter> getParameters() {
        return mParameters;
    }

    public void addFeedback(Feedback feedback) {
        mFeedbacks.add(feedback);
    }

    public ArrayList<Feedback> getFeedbacks() {
        return mFeedbacks;
    }

    public void addParameter(Parameter parameter) {
        mParameters.add(parameter);
    }

    /**
     * Linear scan in insertion order, so with duplicate keys the first one added wins; returns
     * null when no parameter matches or the list is empty.
     */
    public String getParameter(String key) {
        for(Parameter parameter : mParameters) {
            if(parameter.getKey().equals(key))
                return parameter.getValue();
        }

        return null;
    }

    @Override
    public String toString() {
        String result = "{"
                + "\"id\":\"" + mId + "\", "
                + "\"name\":\"" + mName + "\", "
                + "\"clockrate\":\"" + mClockrate + "\", "
                + "\"channels\":\"" + mChannels + "\"";

        // A payload with id "111" and no parameters or feedback renders as just {"id":"111",
        // "name":..., "clockrate":..., "channels":...}.
        if(mParameters.size() > 0) {
            result += ", \"parameters\":" + mParameters.toString();
        }

        if(mFeedbacks.size() > 0) {
            result += ", \"feedback\":" + mFeedbacks.toString();
        }

        result += "}";

        return result;
    }
}
