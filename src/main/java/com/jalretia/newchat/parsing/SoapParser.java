/*
 * Maps one chat request to a SoapCommand. The parameters are copied once and the action is checked
 * first. Each action then returns an anonymous SoapCommand whose createOperationList builds a
 * single operation later, from the copied map. So a missing or bad parameter, other than the
 * action itself, fails when operations are created, not in parse. The jingle action instead hands
 * the whole map to SoapCommandJingle.
 */
package com.jalretia.newchat.parsing;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.newchat.WritingState;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.EventId;
import com.jalretia.newchat.exceptions.InvalidParameterException;
import com.jalretia.newchat.exceptions.MissingParameterException;
import com.jalretia.newchat.exceptions.ParserException;
import com.jalretia.newchat.operations.AcceptFriend;
import com.jalretia.newchat.operations.AddFriend;
import com.jalretia.newchat.operations.ChatOperation;
import com.jalretia.newchat.operations.GetRelationships;
import com.jalretia.newchat.operations.GetStatuses;
import com.jalretia.newchat.operations.RemoveFriend;
import com.jalretia.newchat.operations.RenameFriend;
import com.jalretia.newchat.operations.SendIsWriting;
import com.jalretia.newchat.operations.SendMessage;
import com.jalretia.newchat.operations.SetStatus;
import com.jalretia.newchat.session.SessionUUID;
import com.jalretia.newchat.soap.command.SoapCommand;
import com.jalretia.newchat.soap.command.SoapCommandJingle;
import com.jalretia.newchat.status.FixedStatus;
import com.jalretia.newchat.status.Status;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.ZimbraContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the "action" of a chat request of the web client and gives the command for it.
 */
public class SoapParser implements Parser
{
  private final SpecificAddress mSender;
  private final ZimbraContext   mContext;
  private final SoapResponse    mResponse;

  @Inject
  public SoapParser(@Assisted SpecificAddress sender, @Assisted ZimbraContext context, @Assisted SoapResponse response)
  {
    mSender = sender;
    mContext = context;
    mResponse = response;
  }

  @Override
  public SoapCommand parse() throws ParserException
  {
    // All commands built below read this one copy of the request parameters.
    final Map<String, String> parameters = new HashMap<String, String>(mContext.getParameterMap());
    String action = parameters.get("action");
    // Only a missing action fails here; an unknown one fails at the end of the chain.
    if (action == null)
    {
      throw new ParserException("Missing action");
    }
    // String.valueOf keeps this from throwing when session_id is absent. Only set_status,
    // get_relationships and get_statuses use the resulting id, and the anonymous classes capture
    // it because it is final.
    final SessionUUID sessionUUID = new SessionUUID(String.valueOf(parameters.get("session_id")));
    if (action.equals("jingle"))
    {
      return new SoapCommandJingle(mSender, parameters);
    }
    if (action.equals("send_message"))
    {
      return new SoapCommand(mSender, parameters)
      {
        @Override
        public List<ChatOperation> createOperationList() throws MissingParameterException
        {
          String message = mParameterMap.get("message");
          if (message == null)
          {
            // The message is read from the raw map and checked by hand. An empty string passes,
            // since SendMessage checks only the upper length limit.
            throw new MissingParameterException("Missing message parameter");
          }
          return one(new SendMessage(EventId.randomUUID(), getSenderAddress(), getTargetAddress(), message));
        }
      };
    }
    if (action.equals("add_friend"))
    {
      return new SoapCommand(mSender, parameters)
      {
        @Override
        public List<ChatOperation> createOperationList() throws MissingParameterException
        {
          // nickname and group are optional here: a missing one reaches AddFriend as null and
          // becomes an empty string there.
          return one(new AddFriend(EventId.randomUUID(), getSenderAddress(), getTargetAddress(),
            mParameterMap.get("nickname"), mParameterMap.get("group")));
        }
      };
    }
    if (action.equals("accept_friend"))
    {
      return new SoapCommand(mSender, parameters)
      {
        @Override
        public List<ChatOperation> createOperationList() throws MissingParameterException
        {
          return one(new AcceptFriend(getSenderAddress(), getTargetAddress()));
        }
      };
    }
    if (action.equals("remove_friend"))
    {
      return new SoapCommand(mSender, parameters)
      {
        @Override
        public List<ChatOperation> createOperationList() throws MissingParameterException
        {
          return one(new RemoveFriend(getSenderAddress(), getTargetAddress()));
        }
      };
    }
    if (action.equals("rename_friend"))
    {
      return new SoapCommand(mSender, parameters)
      {
        @Override
        public List<ChatOperation> createOperationList() throws MissingParameterException
        {
          // Unlike add_friend, the nickname here is read through getParameter.
          return one(new RenameFriend(getSenderAddress(), getTargetAddress(), getParameter("nickname")));
        }
      };
    }
    if (action.equals("writing"))
    {
      return new SoapCommand(mSender, parameters)
      {
        @Override
        public List<ChatOperation> createOperationList() throws MissingParameterException
        {
          // The writing value is read through getParameter and converted by
          // WritingState.fromString.
          return one(new SendIsWriting(EventId.randomUUID(), getSenderAddress(), getTargetAddress(),
            WritingState.fromString(getParameter("value"))));
        }
      };
    }
    if (action.equals("set_status"))
    {
      return new SoapCommand(mSender, parameters)
      {
        @Override
        public List<ChatOperation> createOperationList() throws MissingParameterException, InvalidParameterException
        {
          Status.StatusType type;
          try
          {
            // The value is uppercased before valueOf, so "offline" becomes OFFLINE. A name with no
            // matching constant makes valueOf throw IllegalArgumentException, which is rethrown as
            // InvalidParameterException quoting the raw value.
            type = Status.StatusType.valueOf(getParameter("status").toUpperCase());
          }
          catch (IllegalArgumentException e)
          {
            throw new InvalidParameterException("Invalid status " + mParameterMap.get("status"));
          }
          // The status is bound to the session named by session_id, not to the sender address;
          // SetStatus looks that session up.
          return one(new SetStatus(sessionUUID, new FixedStatus(type)));
        }
      };
    }
    if (action.equals("get_relationships"))
    {
      return new SoapCommand(mSender, parameters)
      {
        @Override
        public List<ChatOperation> createOperationList()
        {
          // Only the session id is used, and the buddy list is queued on that session alone.
          return one(new GetRelationships(EventId.randomUUID(), sessionUUID));
        }
      };
    }
    if (action.equals("get_statuses"))
    {
      return new SoapCommand(mSender, parameters)
      {
        @Override
        public List<ChatOperation> createOperationList()
        {
          // Both the sender address and the session id are passed on.
          return one(new GetStatuses(getSenderAddress(), sessionUUID));
        }
      };
    }
    // Every action not matched above ends here, including known names in other letter case, since
    // equals is case-sensitive.
    throw new ParserException("Unknown action " + action);
  }

  /**
   * Wraps the single operation each action produces in an immutable one-element list.
   */
  private static List<ChatOperation> one(ChatOperation operation)
  {
    return Collections.singletonList(operation);
  }
}
