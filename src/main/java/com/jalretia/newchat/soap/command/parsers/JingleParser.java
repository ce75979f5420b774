/*
 * Turns the JSON form of a Jingle session into the xmpp.jingle model. decodeContent walks the
 * "contents" array. For each entry it fills a ContentDescription from "description" and a
 * ContentTransport from "transport", then wraps both in a Content. decodeGroups and decodeReason
 * read the "groups" and "reason" keys of the same kind of object. The keys read are the ones
 * EventJingleEncoder writes. The parser keeps no state between calls.
 */
package com.jalretia.newchat.soap.command.parsers;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.newchat.rtc.IceCandidate;
import com.jalretia.newchat.xmpp.jingle.Content;
import com.jalretia.newchat.xmpp.jingle.ContentDescription;
import com.jalretia.newchat.xmpp.jingle.ContentDescriptionPayload;
import com.jalretia.newchat.xmpp.jingle.ContentTransport;
import com.jalretia.newchat.xmpp.jingle.Feedback;
import com.jalretia.newchat.xmpp.jingle.Fingerprint;
import com.jalretia.newchat.xmpp.jingle.GroupData;
import com.jalretia.newchat.xmpp.jingle.HeaderExtension;
import com.jalretia.newchat.xmpp.jingle.Parameter;
import com.jalretia.newchat.xmpp.jingle.Reason;
import com.jalretia.newchat.xmpp.jingle.Sctp;
import com.jalretia.newchat.xmpp.jingle.Source;
import com.jalretia.newchat.xmpp.jingle.SourceGroup;

import java.util.ArrayList;

public class JingleParser {

  public JingleParser() {
  }

  /**
   * Returns one Content per element of obj's "contents" array, in array order, and an empty array
   * gives an empty list. Every element and nested entry is cast to JSONObject, so a non-object
   * element throws ClassCastException. Nested objects and arrays are read with
   * getJSONObject/getJSONArray, while scalar fields use optString.
   */
  public ArrayList<Content> decodeContent(JSONObject obj) throws JSONException {
    ArrayList<Content> contents = new ArrayList<Content>();
    for (Object cnt : obj.getJSONArray("contents")) {
      JSONObject cntObj = (JSONObject)cnt;
      JSONObject cdspObj = cntObj.getJSONObject("description");
      ContentDescription cdsp = new ContentDescription(cdspObj.optString("media"), cdspObj.optString("descType"),
                                                       cdspObj.optString("mux"), cdspObj.optString("ssrc"));
      // Each payload collects its parameters and its feedback entries before it is attached to the
      // description, and each feedback entry collects its own parameters.
      for (Object tmpObj : cdspObj.getJSONArray("payloads")) {
        JSONObject pyldObj = (JSONObject)tmpObj;
        ContentDescriptionPayload payload = new ContentDescriptionPayload(pyldObj.optString("id"), pyldObj.optString("name"),
                                                                          pyldObj.optString("clockrate"), pyldObj.optString("channels"));
        for (Object prms : pyldObj.getJSONArray("parameters")) {
          JSONObject prmsObj = (JSONObject)prms;
          payload.addParameter(new Parameter(prmsObj.optString("key"), prmsObj.optString("value")));
        }
        for (Object fdBck : pyldObj.getJSONArray("feedback")) {
          JSONObject fdBckObj = (JSONObject)fdBck;
          Feedback feedback = new Feedback(fdBckObj.optString("id"), fdBckObj.optString("type"), fdBckObj.optString("subtype"));
          for (Object fdBckParam : fdBckObj.getJSONArray("parameters")) {
            JSONObject fdBckParamObj = (JSONObject)fdBckParam;
            feedback.addParameter(new Parameter(fdBckParamObj.optString("key"), fdBckParamObj.optString("value")));
          }
          payload.addFeedback(feedback);
        }
        cdsp.addPayload(payload);
      }
      for (Object tmpObj : cdspObj.getJSONArray("encryption")) {
        JSONObject object = (JSONObject)tmpObj;
      }
      for (Object tmpObj : cdspObj.getJSONArray("feedback")) {
        JSONObject object = (JSONObject)tmpObj;
      }
      for (Object tmpObj : cdspObj.getJSONArray("headerExtensions")) {
        JSONObject pyldObj = (JSONObject)tmpObj;
        cdsp.addHeaderExtension(new HeaderExtension(pyldObj.optString("id"), pyldObj.optString("senders"), pyldObj.optString("uri")));
      }
      // Source group members are plain strings, so these elements are cast to String rather than
      // JSONObject, and a non-string element throws ClassCastException.
      for (Object tmpObj : cdspObj.getJSONArray("sourceGroups")) {
        JSONObject srcGroupObj = (JSONObject)tmpObj;
        SourceGroup sourceGroup = new SourceGroup(srcGroupObj.optString("semantics"));
        for (Object source : srcGroupObj.getJSONArray("sources")) {
          sourceGroup.addSource((String)source);
        }
        cdsp.addSourceGrup(sourceGroup);
      }
      for (Object tmpObj : cdspObj.getJSONArray("sources")) {
        JSONObject sourceObj = (JSONObject)tmpObj;
        Source source = new Source(sourceObj.optString("ssrc"));
        for (Object parameterObj : sourceObj.getJSONArray("parameters")) {
          JSONObject param = (JSONObject)parameterObj;
          source.addParameter(new Parameter (param.optString("key"), param.optString("value")));
        }
        cdsp.addSource(source);
      }
      // The transport is built apart from the description. Candidates go through
      // decodeIceCandidates first, then fingerprints and sctp entries are appended.
      JSONObject trnsprt = cntObj.getJSONObject("transport");
      ContentTransport transport = new ContentTransport(trnsprt.optString("pwd"), trnsprt.optString("ufrag"), trnsprt.optString("transType"));
      decodeIceCandidates(transport, trnsprt.getJSONArray("candidates"));
      for (Object tmpObj : trnsprt.getJSONArray("fingerprints")) {
        JSONObject fngrPrnt = (JSONObject)tmpObj;
        transport.addFingerprint(new Fingerprint(fngrPrnt.optString("hash"), fngrPrnt.optString("value"), fngrPrnt.optString("setup")));
      }
      for (Object tmpObj : trnsprt.getJSONArray("sctp")) {
        JSONObject sctpObj = (JSONObject)tmpObj;
        transport.addSctp(new Sctp(sctpObj.optString("number"), sctpObj.optString("protocol"), sctpObj.optString("streams")));
      }
      // The Content is created only after both halves are complete, and then receives them through
      // setters.
      Content content = new Content(cntObj.optString("creator"), cntObj.optString("name"), cntObj.optString("senders"));
      content.setDescription(cdsp);
      content.setTransport(transport);
      contents.add(content);
    }
    return contents;
  }

  /**
   * Builds one GroupData per "groups" entry, pairing its "semantics" with the content names in its
   * "contents" array. The names are read by index with getString, so their order is kept.
   */
  public ArrayList<GroupData> decodeGroups(JSONObject jingleObject) throws JSONException {
    ArrayList<GroupData> list = new ArrayList<GroupData>();
    for (Object tmpObj : jingleObject.getJSONArray("groups")) {
      JSONObject group = (JSONObject)tmpObj;
      ArrayList<String> contents = new ArrayList<String>();
      JSONArray contentsArr = group.getJSONArray("contents");
      for (int i = 0; i < contentsArr.length(); i++) {
        contents.add(contentsArr.getString(i));
      }
      list.add(new GroupData(group.optString("semantics"), contents));
    }
    return list;
  }

  /**
   * Reads the "reason" string and leaves its mapping to a Reason value to Reason.fromString.
   */
  public Reason decodeReason(JSONObject jingleObject) {
    String reasonString = jingleObject.optString("reason");
    return Reason.fromString(reasonString);
  }

  /**
   * Appends one IceCandidate per array element to transport, passing thirteen String fields. The
   * argument order must match the IceCandidate constructor, because all arguments are Strings and
   * a swap would still compile.
   */
  private void decodeIceCandidates(ContentTransport transport, JSONArray candidatesArr) {
    for (Object tmpObj : candidatesArr) {
      JSONObject cnddt = (JSONObject)tmpObj;
      transport.addCandidate(new IceCandidate(cnddt.optString("id"), cnddt.optString("foundation"), cnddt.optString("component"),
                                              cnddt.optString("protocol"), cnddt.optString("priority"), cnddt.optString("ip"),
                                              cnddt.optString("network"), cnddt.optString("port"), cnddt.optString("type"),
                                              cnddt.optString("relAddr"), cnddt.optString("relPort"),
                                              cnddt.optString("generation"), cnddt.optString("tcpType")));
    }
  }
}
