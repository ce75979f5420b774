/*
 * Builds the handler for one chat request and runs its steps. register creates a SoapSession with
 * a random id and a fresh queue, queues its registration event, and runs StartSession and
 * SetStatus; it then answers with the id and the waiting events. Every other action first looks up
 * the session by session_id, checks that it is a SoapSession of the authenticated account, and
 * marks it active. unregister closes the session; poll and commands end with a client-version
 * check and a drain of the queue. Failures become error and message values in the response.
 */
package com.jalretia.newchat.soap;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.log.ZELog;
import com.jalretia.newchat.User;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.events.EventManager;
import com.jalretia.newchat.events.EventQueue;
import com.jalretia.newchat.events.EventSoapSessionRegistred;
import com.jalretia.newchat.operations.ChatOperation;
import com.jalretia.newchat.operations.CheckClientVersion;
import com.jalretia.newchat.operations.CloseSession;
import com.jalretia.newchat.operations.SetStatus;
import com.jalretia.newchat.operations.StartSession;
import com.jalretia.newchat.parsing.SoapParserFactory;
import com.jalretia.newchat.response.ChatSoapResponse;
import com.jalretia.newchat.session.Session;
import com.jalretia.newchat.session.SessionManager;
import com.jalretia.newchat.session.SessionUUID;
import com.jalretia.chat.ZxChatZimlet;
import org.openzal.zal.Account;
import org.openzal.zal.Utils;
import org.openzal.zal.lib.Version;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.ZimbraContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Gives the handler of one chat request of an account: "register" opens a session, "unregister"
 * closes it, "poll" only takes the waiting events, any other action runs as a command first.
 * Every answer but the error ones carries the events waiting for the session.
 */
public class SoapHandlerCreator
{
  private final Account            mAccount;
  private final SoapResponse       mResponse;
  private final ZimbraContext      mContext;
  private final SessionManager     mSessionManager;
  private final UserProvider       mUserProvider;
  private final EventManager       mEventManager;
  private final SoapSessionFactory mSoapSessionFactory;
  private final SoapParserFactory  mSoapParserFactory;
  private final SoapEventWriter    mSoapEventWriter;

  @Inject
  public SoapHandlerCreator(
    @Assisted Account account,
    @Assisted SoapResponse response,
    @Assisted ZimbraContext soapContext,
    SessionManager sessionManager,
    UserProvider userProvider,
    EventManager eventManager,
    SoapSessionFactory soapSessionFactory,
    SoapParserFactory soapParserFactory,
    SoapEventWriter soapEventWriter
  )
  {
    mAccount = account;
    mResponse = response;
    mContext = soapContext;
    mSessionManager = sessionManager;
    mUserProvider = userProvider;
    mEventManager = eventManager;
    mSoapSessionFactory = soapSessionFactory;
    mSoapParserFactory = soapParserFactory;
    mSoapEventWriter = soapEventWriter;
  }

  public ChatSoapRequestHandler create(final ZxChatZimlet zimlet)
  {
    // Read once, when the handler is made; a missing action means poll.
    final String action = mContext.getParameter("action", "poll");
    return new ChatSoapRequestHandler()
    {
      @Override
      public void handleRequest()
      {
        try
        {
          if (action.equals("register"))
          {
            register();
            return;
          }
          // A missing session_id becomes an empty id. If no session has that id, getSessionById
          // throws, and the generic catch below answers with the exception's class name.
          Session session = mSessionManager.getSessionById(new SessionUUID(mContext.getParameter("session_id", "")));
          // The main address is compared with the account name ignoring case, so a request cannot
          // reach another account's session. A known id that belongs to a non-SOAP session gets
          // the same error.
          if (!(session instanceof SoapSession) || !session.getMainAddress().toString().equalsIgnoreCase(mAccount.getName()))
          {
            mResponse.setValue("error", "Auth user and claimed user are different.");
            return;
          }
          SoapSession soapSession = (SoapSession) session;
          // touch runs before any action, including unregister and commands that later fail, so
          // every request that passes the check counts as activity for the idle sweep.
          soapSession.touch();
          if (action.equals("unregister"))
          {
            // unregister answers ok without writing the events still waiting in the queue.
            mEventManager.execOperations(Arrays.<ChatOperation>asList(new CloseSession(session.getId())));
            mResponse.setValue("ok", true);
            return;
          }
          List<ChatOperation> operations = new ArrayList<ChatOperation>();
          // Every action other than poll is parsed as a command here, since register and
          // unregister have already returned. The command's operations run before the version
          // check in the same batch.
          if (!action.equals("poll"))
          {
            operations.addAll(mSoapParserFactory.create(session.getAddress(), mContext, mResponse).parse().createOperationList());
          }
          // Added to every poll and every command, in the same batch, before the events are
          // written below.
          operations.add(new CheckClientVersion(session.getId(), zimlet));
          mEventManager.execOperations(operations);
          writeEvents(soapSession);
        }
        catch (ZxError e)
        {
          mResponse.setValue("error", e.getClass().getSimpleName());
          mResponse.setValue("message", String.valueOf(e.getMessage()));
        }
        catch (Exception e)
        {
          ZELog.chat.info("chat request " + action + " refused: " + Utils.exceptionToString(e));
          mResponse.setValue("error", e.getClass().getSimpleName());
          mResponse.setValue("message", String.valueOf(e.getMessage()));
        }
      }
    };
  }

  private void register() throws ZxError
  {
    SpecificAddress main = new SpecificAddress(mAccount.getName());
    User user = mUserProvider.getUser(main);
    SessionUUID sessionUUID = SessionUUID.randomUUID();
    // The resource is "soap-" plus the first eight characters of the random id; for example, an id
    // starting with 3f2a9c1e gives soap-3f2a9c1e.
    SpecificAddress address = new SpecificAddress(main.toString(), "soap-" + sessionUUID.toString().substring(0, 8));
    // A missing client_version is read as version "0".
    Version version = new Version(mContext.getParameter("client_version", "0"));
    SoapSession session = mSoapSessionFactory.create(sessionUUID, new EventQueue(), user, address, version);
    // Queued directly on the new session's queue before StartSession runs in the batch below.
    session.getEventQueue().queueEvent(new EventSoapSessionRegistred(address, sessionUUID));
    // StartSession is listed before SetStatus, which names the new session by its id.
    mEventManager.execOperations(Arrays.<ChatOperation>asList(
      new StartSession(session),
      new SetStatus(sessionUUID, user.getLastStatus())
    ));
    mResponse.setValue("session_id", sessionUUID.toString());
    writeEvents(session);
  }

  /**
   * Each call wraps the raw response in a new ChatSoapResponse, drains the queue into it through
   * the writer, and writes it out, so the drain and its acks happen once per request.
   */
  private void writeEvents(SoapSession session)
  {
    ChatSoapResponse response = new ChatSoapResponse(mResponse);
    mSoapEventWriter.write(session, response);
    response.write();
  }
}
