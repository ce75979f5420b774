/*
 * Runs each chat operation against the shared session manager and user provider, then routes every
 * event the operation returns through the event router. Failures stay contained at two levels. An
 * exception from one operation is logged and reported, and the loop moves on to the next
 * operation. A RuntimeException raised while routing one event is handled inside dispatchEvent, so
 * the remaining events of the same operation are still routed.
 */
package com.jalretia.newchat.events;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.log.ZELog;
import com.jalretia.newchat.ChatReportManager;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.exceptions.ChatException;
import com.jalretia.newchat.operations.ChatOperation;
import com.jalretia.newchat.session.SessionManager;
import org.openzal.zal.Utils;

import java.util.List;

/**
 * Runs chat operations and routes the events they give back.
 */
@Singleton
public class EventManager
{
  private final SessionManager    mSessionManager;
  private final UserProvider      mUserProvider;
  private final EventRouter       mEventRouter;
  private final ChatReportManager mChatReportManager;

  @Inject
  public EventManager(
    SessionManager sessionManager,
    UserProvider userProvider,
    EventRouter eventRouter,
    ChatReportManager chatReportManager
  )
  {
    mSessionManager = sessionManager;
    mUserProvider = userProvider;
    mEventRouter = eventRouter;
    mChatReportManager = chatReportManager;
  }

  /**
   * A failing operation is logged and reported; the following ones still run.
   */
  public void execOperations(List<ChatOperation> operations)
  {
    for (ChatOperation operation : operations)
    {
      try
      {
        // Routing starts only after exec has returned its whole list, so an exception inside exec
        // means none of that operation's events are dispatched.
        List<Event> events = operation.exec(mSessionManager, mUserProvider);
        for (Event event : events)
        {
          dispatchEvent(event);
        }
      }
      catch (ChatException e)
      {
        ZELog.chat.info("chat operation " + operation.getClass().getSimpleName() + " refused: " + e.getMessage());
        mChatReportManager.doReport(e, operation);
      }
      catch (Exception e)
      {
        ZELog.chat.warn("chat operation " + operation.getClass().getSimpleName() + " failed: " + Utils.exceptionToString(e));
        mChatReportManager.doReport(e, operation);
      }
    }
  }

  /**
   * Only RuntimeException is caught here, and failures inside a destination surface as that type,
   * so one bad event never aborts the caller's loop over events or operations.
   */
  public void dispatchEvent(Event event)
  {
    try
    {
      mEventRouter.routeEvent(event);
    }
    catch (RuntimeException e)
    {
      ZELog.chat.warn("unable to route " + event + ": " + Utils.exceptionToString(e));
      mChatReportManager.doReport(e, event);
    }
  }
}
