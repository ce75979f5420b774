/*
 * Turns a Jingle transport-info event into a JSON message and appends it to a SOAP response. The
 * event's sender, id, action, initiator and sid go at the top level, and the target's resource
 * address becomes "to". Each content of the event becomes a nested object holding its creator,
 * name, senders and transport. The transport holds its type, ICE candidates, fingerprints, ufrag
 * and pwd, and the array of contents sits under "data". The constructor only stores the event, so
 * all reading happens when encode runs, and every call builds and adds a new message.
 */
package com.jalretia.newchat.soap.encoders;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.EventJingle;
import com.jalretia.newchat.response.ChatSoapResponse;
import com.jalretia.newchat.rtc.IceCandidate;
import com.jalretia.newchat.soap.SoapEncoder;
import com.jalretia.newchat.xmpp.jingle.Content;
import com.jalretia.newchat.xmpp.jingle.ContentTransport;
import com.jalretia.newchat.xmpp.jingle.Fingerprint;

import java.util.ArrayList;

public class EventJingleTransportInfoEncoder implements SoapEncoder {
    /**
     * The event is read again on each encode call, so later changes to it show up in messages
     * built afterwards.
     */
    private final EventJingle mEventJingle;

    public EventJingleTransportInfoEncoder(EventJingle eventJingle){
        mEventJingle = eventJingle;
    }

    /**
     * "from" comes from the event's sender and "to" from the target argument, so one instance can
     * be encoded once per recipient, each with its own "to".
     */
    @Override
    public void encode(ChatSoapResponse response, SpecificAddress target){
        JSONObject objResp = new JSONObject();
        JSONObject objData = new JSONObject();

        // Every message from this encoder carries type 29. The statuses encoder uses 3 for its
        // message, so this number tells the kinds of message apart.
        objResp.put("type", 29);
        objResp.put("from", mEventJingle.getSender().resourceAddress());
        objResp.put("to", target.resourceAddress());
        objResp.put("id", mEventJingle.getId());
        objResp.put("action", mEventJingle.getAction().toString());
        objResp.put("initiator", mEventJingle.getInitiator());
        objResp.put("sid", mEventJingle.getSid());
        mEventJingle.getGroups();
        // Content order in the event is kept in the JSON array. An event with no contents still
        // yields "data" holding an empty "contents" array.
        final ArrayList<Content> contents = mEventJingle.getContents();
        JSONArray arrayList = new JSONArray();
        JSONArray arrayContents = new JSONArray();
        for (Content content : contents) {
            JSONObject objContent = new JSONObject();
            objContent.put("creator", content.getCreator());
            objContent.put("name", content.getName());

            JSONObject objTransport = new JSONObject();
            ContentTransport transport = content.getTransport();

            // The transport's type is written under "transType" so that it does not clash with the
            // candidate-level "type" key.
            objTransport.put("transType",transport.getType());
            JSONArray arrayCandidate = new JSONArray();
            // Each candidate becomes one object, in list order. JSON keys differ from some getter
            // names: getComponentId maps to "component" and getCandidateTypes maps to "type". An
            // empty candidate list gives an empty "candidates" array.
            for (IceCandidate candidate : transport.getCandidates()) {
                JSONObject objCandidate = new JSONObject();
                objCandidate.put("foundation",candidate.getFoundation());
                objCandidate.put("component",candidate.getComponentId());
                objCandidate.put("protocol",candidate.getProtocol());
                objCandidate.put("priority",candidate.getPriority());
                objCandidate.put("ip",candidate.getIp());
                objCandidate.put("port",candidate.getPort());
                objCandidate.put("type",candidate.getCandidateTypes());
                objCandidate.put("generation",candidate.getGeneration());
                objCandidate.put("tcpType",candidate.getTcpType());
                objCandidate.put("relAddr",candidate.getRelAddr());
                objCandidate.put("relPort",candidate.getRelPort());
                objCandidate.put("network",candidate.getNetwork());
                objCandidate.put("id",candidate.getId());
                arrayCandidate.put(objCandidate);
            }
            objTransport.put("candidates",arrayCandidate);

            JSONArray arrayFingerprint = new JSONArray();
            // Each fingerprint becomes an object with "hash", "value" and "setup". For example,
            // two fingerprints give a two-element "fingerprints" array inside this content's
            // transport.
            for (Fingerprint fingerprint : transport.getFingerprints()) {
                JSONObject objFingerprint = new JSONObject();
                objFingerprint.put("hash",fingerprint.getHash());
                objFingerprint.put("value",fingerprint.getValue());
                objFingerprint.put("setup",fingerprint.getSetup());
                arrayFingerprint.put(objFingerprint);
            }

            objTransport.put("fingerprints",arrayFingerprint);

            objTransport.put("ufrag",transport.getUfrag());
            objTransport.put("pwd",transport.getPwd());
            objContent.put("transport", objTransport);
            objContent.put("senders",content.getSenders());
            arrayContents.put(objContent);
        }
        objData.put("contents", arrayContents);

        // Top-level fields and the nested data are both complete before the message is handed to
        // the response.
        objResp.put("data", objData);
        response.addResponse(objResp);
    }
}
