/*
 * Turns a SOAP request's parameter map into jingle send operations. It reads the action, initiator
 * and sid parameters, parses the JSON "data" parameter, and has JingleParser decode groups and
 * content, or a reason for termination. Each case wraps one jingle event in a SendJingle
 * operation, except session accept, which adds a second one. JSON errors surface as unchecked
 * RuntimeExceptions with the original exception as cause.
 */
package com.jalretia.newchat.soap.command;

import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.EventId;
import com.jalretia.newchat.events.EventJingleSessionAccept;
import com.jalretia.newchat.events.EventJingleSessionInitiate;
import com.jalretia.newchat.events.EventJingleSessionNegotiation;
import com.jalretia.newchat.events.EventJingleSessionTerminate;
import com.jalretia.newchat.exceptions.InvalidParameterException;
import com.jalretia.newchat.exceptions.MissingParameterException;
import com.jalretia.newchat.operations.ChatOperation;
import com.jalretia.newchat.operations.SendJingle;
import com.jalretia.newchat.soap.command.parsers.JingleParser;
import com.jalretia.newchat.xmpp.jingle.Action;
import com.jalretia.newchat.xmpp.jingle.Reason;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SoapCommandJingle extends SoapCommand {

  private static final String ACTION = "jingle-action";
  private static final String INITIATOR = "initiator";
  private static final String SID = "sid";
  /**
   * Key of the JSON-encoded jingle payload; every action branch requires it.
   */
  private static final String JINGLE_OBJECT = "data";

  private final JingleParser mJingleParser;

  public SoapCommandJingle(
    SpecificAddress senderAddress,
    Map<String, String> parameters,
    JingleParser jingleParser
  ) {
    super(senderAddress, parameters);
    mJingleParser = jingleParser;
  }

  /**
   * Creates a new JingleParser for each command.
   */
  public SoapCommandJingle(
    SpecificAddress senderAddress,
    Map<String, String> parameters
  ) {
    this(senderAddress, parameters, new JingleParser());
  }

  @Override
  public List<ChatOperation> createOperationList() throws MissingParameterException, InvalidParameterException {

    final String actionString = mParameterMap.get(ACTION);
    final String initiator = mParameterMap.get(INITIATOR);
    // Initiator and sid are not checked and may be null when passed into the events.
    final String sid = mParameterMap.get(SID);

    // The action is checked before the payload, so a missing action fails before any JSON is
    // parsed.
    if (actionString == null) {
      throw new MissingParameterException("Missing ACTION parameter to create " + this.getClass().getName());
    }

    final Action action = Action.fromString(actionString);
    // Used only by the first event; the extra event added for session accept gets its own id.
    final EventId eventId = EventId.randomUUID();

    List<ChatOperation> operationList = new ArrayList<ChatOperation>();

    try {
      if (action == Action.SESSION_INITIATE) {
        JSONObject jingleObject = getJingleObject();
        operationList.add(new SendJingle(
          new EventJingleSessionInitiate(
            eventId, this.getSenderAddress(),
            new Target(this.getTargetAddress()),
            action,
            initiator, sid, mJingleParser.decodeGroups(jingleObject),
            mJingleParser.decodeContent(jingleObject)
          )
        ));
      } else if (action == Action.SESSION_TERMINATE) {
        JSONObject jingleObject = getJingleObject();

        Reason reason = mJingleParser.decodeReason(jingleObject);
        operationList.add(new SendJingle(
          new EventJingleSessionTerminate(
            eventId, this.getSenderAddress(),
            new Target(this.getTargetAddress(), this.getSenderAddress()),
            action,
            initiator, sid, reason
          )
        ));
      } else if (action == Action.SESSION_ACCEPT) {
        JSONObject jingleObject = getJingleObject();
        operationList.add(new SendJingle(
          new EventJingleSessionAccept(
            eventId, this.getSenderAddress(),
            new Target(this.getTargetAddress()),
            action,
            initiator, sid, mJingleParser.decodeGroups(jingleObject),
            mJingleParser.decodeContent(jingleObject)
          )
        ));

        // After the accept event, a terminate event with reason SUCCESS follows. It is addressed
        // only to the sender, with the same initiator and sid.
        operationList.add(new SendJingle(
          new EventJingleSessionTerminate(
            EventId.randomUUID(), this.getSenderAddress(),
            new Target(this.getSenderAddress()),
            Action.SESSION_TERMINATE,
            initiator, sid, Reason.SUCCESS
          )
        ));
      } else {
        // Any action other than initiate, terminate or accept becomes a negotiation event carrying
        // groups and content.
        JSONObject jingleObject = getJingleObject();
        operationList.add(new SendJingle(
          new EventJingleSessionNegotiation(
            eventId, this.getSenderAddress(),
            new Target(this.getTargetAddress()),
            action,
            initiator, sid, mJingleParser.decodeGroups(jingleObject),
            mJingleParser.decodeContent(jingleObject)
          )
        ));
      }
    } catch (JSONException e) {
      // JSONException from decoding is rethrown unchecked, while MissingParameterException from a
      // missing payload still propagates as the declared checked exception.
      RuntimeException customRTE = new RuntimeException("Error while parsing jingle object");
      customRTE.initCause(e);
      throw customRTE;
    }
    return operationList;
  }

  /**
   * Returns the parsed "data" parameter. A missing parameter throws MissingParameterException, and
   * unparsable JSON throws a RuntimeException that wraps the JSONException.
   */
  private JSONObject getJingleObject() throws MissingParameterException {
    String jingleString = mParameterMap.get(JINGLE_OBJECT);
    if (jingleString == null) {
      throw new MissingParameterException("Missing DATA parameter to create " + this.getClass().getName());
    }

    JSONObject jsonObject;
    try {
      jsonObject = JSONObject.fromString(jingleString);
    } catch (JSONException e) {
      RuntimeException customRTE = new RuntimeException("Unable to parse JSON Object");
      customRTE.initCause(e);
      throw customRTE;
    }
    return jsonObject;
  }

}
