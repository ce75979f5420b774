/*
 * Serialises a Jingle event into a single type 29 JSON message whose "data" object holds a
 * "contents" array and a "groups" array. Each Content becomes an object with "description" and
 * "transport" parts, written under the key names JingleParser reads. Whether the description type
 * is "datachannel" decides which parts appear. Data channels drop the payload, encryption,
 * feedback, header extension, source group and source lists and the mux flag, but gain "sctp" on
 * the transport. Empty strings in optional fields are omitted rather than written.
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
import com.jalretia.newchat.xmpp.jingle.ContentDescription;
import com.jalretia.newchat.xmpp.jingle.ContentDescriptionPayload;
import com.jalretia.newchat.xmpp.jingle.ContentTransport;
import com.jalretia.newchat.xmpp.jingle.Encryption;
import com.jalretia.newchat.xmpp.jingle.Feedback;
import com.jalretia.newchat.xmpp.jingle.Fingerprint;
import com.jalretia.newchat.xmpp.jingle.GroupData;
import com.jalretia.newchat.xmpp.jingle.HeaderExtension;
import com.jalretia.newchat.xmpp.jingle.Parameter;
import com.jalretia.newchat.xmpp.jingle.Sctp;
import com.jalretia.newchat.xmpp.jingle.Source;
import com.jalretia.newchat.xmpp.jingle.SourceGroup;

import java.util.ArrayList;

public class EventJingleEncoder implements SoapEncoder {

  private final EventJingle mEventJingle;

  public EventJingleEncoder(EventJingle eventJingle) {
    mEventJingle = eventJingle;
  }

  @Override
  public void encode(ChatSoapResponse response, SpecificAddress target) {
    JSONObject objResp;
    JSONObject objData;
    JSONArray groupsArray;
    JSONArray contentsArray;
    objResp = new JSONObject();
    objData = new JSONObject();
    objResp.put("type", 29);

    // Addresses here use resourceAddress, whereas the friend and writing encoders use toString.
    objResp.put("from", mEventJingle.getSender().resourceAddress());
    objResp.put("to", target.resourceAddress());
    objResp.put("id", mEventJingle.getId());
    objResp.put("action", mEventJingle.getAction().toString());
    objResp.put("initiator", mEventJingle.getInitiator());
    objResp.put("sid", mEventJingle.getSid());

    ArrayList<GroupData> groups = mEventJingle.getGroups();
    ArrayList<Content> contents = mEventJingle.getContents();

    groupsArray = new JSONArray();
    contentsArray = new JSONArray();

    for (Content content : contents) {
      JSONObject contentObj = new JSONObject();
      contentObj.put("creator", content.getCreator());
      contentObj.put("name", content.getName());

      // Computed once per content, and every later data-channel decision in this loop reads this
      // flag. For example, a description of type "datachannel" yields a description object holding
      // only descType, media and ssrc, and only those that are non-empty.
      boolean isDataChannel = content.getDescription().getType().equals("datachannel");
      JSONObject contentDescObj = new JSONObject();
      ContentDescription contentDesc = content.getDescription();

      // Empty type, media and ssrc values are left out of the object instead of being written as
      // empty strings.
      if (!contentDesc.getType().equals("")) {
        contentDescObj.put("descType", contentDesc.getType());
      }

      if (!contentDesc.getMedia().equals("")) {
        contentDescObj.put("media", contentDesc.getMedia());
      }

      // Payload objects are always built, even for data channels, but they are only attached below
      // when the content is not a data channel.
      JSONArray payloadsArr = new JSONArray();
      for (ContentDescriptionPayload payload : contentDesc.getPayloads()) {
        JSONObject payloadObj = new JSONObject();
        payloadObj.put("id", payload.getId());
        payloadObj.put("name", payload.getName());
        payloadObj.put("clockrate", payload.getClockrate());
        payloadObj.put("channels", payload.getChannels());

        JSONArray paramsArr = new JSONArray();
        for (Parameter parameter : payload.getParameters()) {
          JSONObject paramObj = new JSONObject();
          paramObj.put("key", parameter.getKey());
          paramObj.put("value", parameter.getValue());
          paramsArr.put(paramObj);
        }
        payloadObj.put("parameters", paramsArr);

        JSONArray feedbacksArr = new JSONArray();

        // Feedback nests one level deeper than parameters, since each feedback entry carries its
        // own key/value parameter list.
        for (Feedback feedback : payload.getFeedbacks()) {
          JSONObject feedbackObj = new JSONObject();
          feedbackObj.put("id", feedback.getId());
          feedbackObj.put("type", feedback.getType());
          feedbackObj.put("subtype", feedback.getSubtype());

          JSONArray feedbackParamsArr = new JSONArray();
          for (Parameter parameter : feedback.getParameters()) {
            JSONObject paramObj = new JSONObject();
            paramObj.put("key", parameter.getKey());
            paramObj.put("value", parameter.getValue());
            feedbackParamsArr.put(paramObj);
          }

          feedbackObj.put("parameters", feedbackParamsArr);
          feedbacksArr.put(feedbackObj);
        }

        payloadObj.put("feedback", feedbacksArr);
        payloadsArr.add(payloadObj);
      }

      if (!isDataChannel) {
        contentDescObj.put("payloads", payloadsArr);
      }

      //Encryption.
      JSONArray encryptionArr = new JSONArray();
      for (Encryption encryption : contentDesc.getEncryptions()) {
        JSONObject encryptionObj = new JSONObject();
        encryptionArr.put(encryptionObj);
      }
      if (!isDataChannel) {
        contentDescObj.put("encryption", encryptionArr);
      }

      //Feedbacks.
      JSONArray feedbacksArr = new JSONArray();
      // Description-level feedback uses the same shape as the per-payload feedback above: id,
      // type, subtype and parameters.
      for (Feedback feedback : contentDesc.getFeedbacks()) {
        JSONObject feedbackObj = new JSONObject();
        feedbackObj.put("id", feedback.getId());
        feedbackObj.put("type", feedback.getType());
        feedbackObj.put("subtype", feedback.getSubtype());

        //Feedback - Parameters.
        JSONArray feedbackParamsArr = new JSONArray();
        for (Parameter parameter : feedback.getParameters()) {
          JSONObject paramObj = new JSONObject();
          paramObj.put("key", parameter.getKey());
          paramObj.put("value", parameter.getValue());
          feedbackParamsArr.put(paramObj);
        }

        feedbackObj.put("parameters", feedbackParamsArr);
        feedbacksArr.put(feedbackObj);
      }
      if (!isDataChannel) {
        contentDescObj.put("feedback", feedbacksArr);
      }

      //Header Extensions.
      JSONArray headerExtArr = new JSONArray();
      for (HeaderExtension headerExtension : contentDesc.getHeaderExtensions()) {
        JSONObject headerExtensionObj = new JSONObject();
        headerExtensionObj.put("id", headerExtension.getId());
        headerExtensionObj.put("senders", headerExtension.getSenders());
        headerExtensionObj.put("uri", headerExtension.getUri());
        headerExtArr.put(headerExtensionObj);
      }
      if (!isDataChannel) {
        contentDescObj.put("headerExtensions", headerExtArr);
      }

      if (!contentDesc.getSsrc().equals("")) {
        contentDescObj.put("ssrc", contentDesc.getSsrc());
      }

      // A null mux omits the key. Any other string becomes a boolean that is true only for "true",
      // "TRUE" or "True", so "yes", "tRUE" or an empty string all encode as false.
      String mux = contentDesc.getMux();
      if (mux != null && !isDataChannel) {
        Boolean value = mux.equals("true") || mux.equals("TRUE") || mux.equals("True");
        contentDescObj.put("mux", value);
      }

      //SourceGroups.
      JSONArray sourceGroupsArr = new JSONArray();
      // Source group members are written as bare strings, matching the String cast JingleParser
      // applies when reading them.
      for (SourceGroup sourceGroup : contentDesc.getSourceGrups()) {
        JSONObject sourceGroupObj = new JSONObject();
        sourceGroupObj.put("semantics", sourceGroup.getSemantics());

        JSONArray sources = new JSONArray();
        for (String source : sourceGroup.getSources()) {
          sources.add(source);
        }

        sourceGroupObj.put("sources", sources);
        sourceGroupsArr.put(sourceGroupObj);
      }
      if (!isDataChannel) {
        contentDescObj.put("sourceGroups", sourceGroupsArr);
      }

      //Sources.
      JSONArray sourcesArr = new JSONArray();
      for (Source source : contentDesc.getSources()) {
        JSONObject sourceObj = new JSONObject();
        sourceObj.put("ssrc", source.getSsrc());

        JSONArray params = new JSONArray();
        for (Parameter parameter : source.getParameters()) {
          JSONObject paramObj = new JSONObject();
          paramObj.put("key", parameter.getKey());
          paramObj.put("value", parameter.getValue());
          params.add(paramObj);
        }

        sourceObj.put("parameters", params);
        sourcesArr.put(sourceObj);
      }
      if (!isDataChannel) {
        contentDescObj.put("sources", sourcesArr);
      }
      contentObj.put("description", contentDescObj);

      // The transport is always written. transType, candidates, fingerprints, ufrag and pwd appear
      // for every content, while sctp depends on the data-channel flag.
      JSONObject contentTransportObj = new JSONObject();
      ContentTransport contentTransport = content.getTransport();
      contentTransportObj.put("transType", contentTransport.getType());

      JSONArray candidatesArr = new JSONArray();
      for (IceCandidate candidate : contentTransport.getCandidates()) {
        JSONObject candidateObj = new JSONObject();
        candidateObj.put("foundation", candidate.getFoundation());
        candidateObj.put("component", candidate.getComponentId());
        candidateObj.put("protocol", candidate.getProtocol());

        candidateObj.put("priority", candidate.getPriority());
        candidateObj.put("ip", candidate.getIp());
        candidateObj.put("port", candidate.getPort());

        // The candidate type goes out under "type" and the component id under "component", the
        // same keys the parser passes to IceCandidate.
        candidateObj.put("type", candidate.getCandidateTypes());
        candidateObj.put("generation", candidate.getGeneration());

        // tcpType, relAddr and relPort appear only when non-empty, so a candidate with all three
        // empty gets none of these keys.
        if (!candidate.getTcpType().equals("")) {
          candidateObj.put("tcpType", candidate.getTcpType());
        }

        if (!candidate.getRelAddr().equals("")) {
          candidateObj.put("relAddr", candidate.getRelAddr());
        }

        if (!candidate.getRelPort().equals("")) {
          candidateObj.put("relPort", candidate.getRelPort());
        }

        candidateObj.put("network", candidate.getNetwork());
        candidateObj.put("id", candidate.getId());
        candidatesArr.put(candidateObj);
      }
      contentTransportObj.put("candidates", candidatesArr);

      JSONArray fingerprintsArr = new JSONArray();
      for (Fingerprint fingerprint : contentTransport.getFingerprints()) {
        JSONObject fingerprintObj = new JSONObject();
        fingerprintObj.put("hash", fingerprint.getHash());
        fingerprintObj.put("value", fingerprint.getValue());
        fingerprintObj.put("setup", fingerprint.getSetup());
        fingerprintsArr.put(fingerprintObj);
      }
      contentTransportObj.put("fingerprints", fingerprintsArr);

      // sctp entries are written only for data channels, and for other media the list is not read
      // at all.
      if (isDataChannel) {
        JSONArray scptsArr = new JSONArray();
        for (Sctp scpt : contentTransport.getScpts()) {
          JSONObject scptObj = new JSONObject();
          scptObj.put("number", scpt.getNumber());
          scptObj.put("protocol", scpt.getProtocol());
          scptObj.put("streams", scpt.getStreams());
          scptsArr.put(scptObj);
        }
        contentTransportObj.put("sctp", scptsArr);
      }

      contentTransportObj.put("ufrag", contentTransport.getUfrag());
      contentTransportObj.put("pwd", contentTransport.getPwd());

      contentObj.put("transport", contentTransportObj);

      // senders is optional, and an empty value leaves the key out.
      if (!content.getSenders().equals("")) {
        contentObj.put("senders", content.getSenders());
      }

      contentsArray.put(contentObj);
    }

    objData.put("contents", contentsArray);

    // Groups are written after all contents. Each is written as its semantics plus the content
    // names it lists, in the order GroupData returns them.
    for (GroupData group : groups) {
      JSONObject groupObj = new JSONObject();
      JSONArray contentsArr = new JSONArray();
      groupObj.put("semantics", group.getSemantics());

      for (String contentStr : group.getContents()) {
        contentsArr.put(contentStr);
      }

      groupObj.put("contents", contentsArr);
      groupsArray.put(groupObj);
    }

    objData.put("groups", groupsArray);

    // The data object is attached only once complete, and the whole message is added to the
    // response as a single entry.
    objResp.put("data", objData);

    response.addResponse(objResp);
  }
}
