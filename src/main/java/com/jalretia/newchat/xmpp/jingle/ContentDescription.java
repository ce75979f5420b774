/*
 * Collects one media description: four fixed strings plus growable lists of payloads, header
 * extensions, feedback, encryption entries, source groups and sources, filled through the add
 * methods after construction. toString builds JSON-like text in which the four strings always
 * appear and each written list appears only when it has entries.
 */
package com.jalretia.newchat.xmpp.jingle;

import java.util.ArrayList;

public class ContentDescription {
    private final String mMedia;
    private final String mType;
    private final String mMux;
    private final String mSsrc;
    /**
     * Each list is created empty in the constructor and never replaced, so every getter returns
     * the same live list and changes made through it show up here.
     */
    private final ArrayList<ContentDescriptionPayload> mPayloads;
    private final ArrayList<HeaderExtension> mHeaderExtensions;
    private final ArrayList<Feedback> mFeedbacks;
    private final ArrayList<Encryption> mEncryptions;
    private final ArrayList<SourceGroup> mSourceGroups;
    private final ArrayList<Source> mSources;

    public ContentDescription(String media, String type, String mux, String ssrc) {
        mMedia = media;
        mType = type;
        mMux = mux;
        mSsrc = ssrc;
        mPayloads = new ArrayList<ContentDescriptionPayload>();
        mHeaderExtensions = new ArrayList<HeaderExtension>();
        mFeedbacks = new ArrayList<Feedback>();
        mEncryptions = new ArrayList<Encryption>();
        mSourceGroups = new ArrayList<SourceGroup>();
        mSources = new ArrayList<Source>();
    }

    public String getMedia() {
        return mMedia;
    }

    public String getType() {
        return mType;
    }

    public String getMux() {
        return mMux;
    }

    public void addPayload(ContentDescriptionPayload payload) {
        mPayloads.add(payload);
    }

    public ArrayList<ContentDescriptionPayload> getPayloads() {
        return mPayloads;
    }

    public void addHeaderExtension(HeaderExtension extension) {
        mHeaderExtensions.add(extension);
    }

    public ArrayList<HeaderExtension> getHeaderExtensions() {
        return mHeaderExtensions;
    }

    public void addFeedback(Feedback extension) {
        mFeedbacks.add(extension);
    }

    public ArrayList<Feedback> getFeedbacks() {
        return mFeedbacks;
    }

    public void addEncryption(Encryption extension) {
        mEncryptions.add(extension);
    }

    public ArrayList<Encryption> getEncryptions() {
        return mEncryptions;
    }

    /**
     * Appends to the list that getSourceGrups returns; duplicates are kept in insertion order.
     */
    public void addSourceGrup(SourceGroup sg) {
        mSourceGroups.add(sg);
    }

    public ArrayList<SourceGroup> getSourceGrups() {
        return mSourceGroups;
    }

    public void addSource(Source sg) {
        mSources.add(sg);
    }

    public ArrayList<Source> getSources() {
        return mSources;
    }

    public String getSsrc() {
        return mSsrc;
    }

    @Override
    public String toString() {
        // The leading key makes this a JSON member rather than a standalone object, matching how
        // Content inserts it; with media "audio" and empty strings and lists this gives
        // "description":{"media":"audio", "type":"", "mux":"", "ssrc":""}.
        String result = "\"description\":{" +
                "\"media\":\"" + mMedia + "\", " +
                "\"type\":\"" + mType + "\", " +
                "\"mux\":\"" + mMux + "\", " +
                "\"ssrc\":\"" + mSsrc + "\"";

        // An empty list is left out entirely, so anything reading this text must treat a missing
        // key as an empty list.
        if(mPayloads.size() > 0) {
            result += ", \"ContentDescriptionPayload\":" + mPayloads.toString();
        }

        if(mHeaderExtensions.size() > 0) {
            result += ", \"HeaderExtensions\":" + mHeaderExtensions.toString();
        }

        if(mFeedbacks.size() > 0) {
            result += ", \"Feedbacks\":" + mFeedbacks.toString();
        }

        if(mSourceGroups.size() > 0) {
            result += ", \"SourceGroups\":" + mSourceGroups.toString();
        }

        if(mSources.size() > 0) {
            result += ", \"Sources\":" + mSources.toString();
        }

        // Closes the object opened by the "description":{ prefix.
        result += "}";

        return result;
    }
}
