/*
 * Holds transport data for one content: password, ufrag and type strings, a list of ICE
 * candidates, and lists of fingerprints and Sctp entries. The shorter constructors delegate to the
 * full one, so every instance starts with non-null fingerprint and Sctp lists.
 */
package com.jalretia.newchat.xmpp.jingle;

import com.jalretia.newchat.rtc.IceCandidate;

import java.util.ArrayList;

public class ContentTransport {
    private final String mPwd;
    private final String mUfrag;
    private final String mType;
    private final ArrayList<IceCandidate> mCandidates;
    private final ArrayList<Fingerprint> mFingerprints;
    private final ArrayList<Sctp> mScpts;

    public ContentTransport(String pwd, String ufrag, String type, ArrayList<IceCandidate> candidates) {
        mPwd = pwd;
        mUfrag = ufrag;
        mType = type;
        // The caller's list is stored, not copied, so addCandidate also changes that list and
        // later changes by the caller show up here.
        mCandidates = candidates;
        mFingerprints = new ArrayList<Fingerprint>();
        mScpts = new ArrayList<Sctp>();
    }

    public ContentTransport() {
        // The no-argument form yields empty strings and an empty candidate list; Content uses it
        // as its default transport.
        this("", "", "", new ArrayList<IceCandidate>());
    }

    public ContentTransport(String pwd, String ufrag, String type) {
        this(pwd, ufrag, type, new ArrayList<IceCandidate>());
    }

    public void addCandidate(IceCandidate candidate) {
        mCandidates.add(candidate);
    }

    public void addSctp(Sctp scpt) {
        mScpts.add(scpt);
    }

    public String getPwd() {
        return mPwd;
    }

    public String getUfrag() {
        return mUfrag;
    }

    public String getType() {
        return mType;
    }

    public ArrayList<IceCandidate> getCandidates() {
        return mCandidates;
    }

    public void addFingerprint(Fingerprint fingerprint) {
        mFingerprints.add(fingerprint);
    }

    public ArrayList<Fingerprint> getFingerprints() {
        return mFingerprints;
    }

    public ArrayList<Sctp> getScpts() {
        return mScpts;
    }

    @Override
    public String toString() {
        // Every list is written even when empty, and the candidate list's text sits inside braces,
        // giving "candidates":{[]} when there are none.
        return "\"transport\":{" +
                "\"pwd\":\"" + mPwd + "\", " +
                "\"ufrag\":\"" + mUfrag + "\", " +
                "\"type\":\"" + mType + "\", " +
                "\"candidates\":{" + mCandidates.toString() + "}, " +
                "\"fingerprints\":" + mFingerprints.toString() + ", " +
                "\"scpts\":" + mScpts +
                '}';
    }
}
