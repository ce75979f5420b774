/*
 * Builds the chat module's tree of service switches once, at construction, and exposes it through
 * ServiceSwitchProvider. Each service is wrapped in a SimpleServiceSwitch with a name and usually
 * a condition, then in a Mandatory or Unnecessary wrapper. All of these, plus the database switch,
 * go under one aggregator inside the module switch. Most conditions refer back to the module
 * switch's own enabled state through a proxy that is filled in only after the module switch
 * exists, which breaks the construction cycle.
 */
package com.jalretia.chat.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.switches.MandatoryServiceSwitch;
import com.jalretia.lib.switches.ModuleServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchAggregator;
import com.jalretia.lib.switches.SimpleServiceSwitch;
import com.jalretia.lib.switches.SwitchConditionAnd;
import com.jalretia.lib.switches.SwitchConditionProxy;
import com.jalretia.lib.switches.SwitchEnabledCondition;
import com.jalretia.lib.switches.UnnecessaryServiceSwitch;
import com.jalretia.newchat.db.ChatDbTimerPartitions;
import com.jalretia.newchat.db.DbHandlerProvider;
import com.jalretia.newchat.destinations.HistoryEventDestination;
import com.jalretia.newchat.destinations.JingleLogEventDestination;
import com.jalretia.newchat.destinations.LocalServerDestination;
import com.jalretia.newchat.destinations.StoreEventsDestination;
import com.jalretia.newchat.destinations.UserEventsDestination;
import com.jalretia.newchat.session.SessionCleaner;
import com.jalretia.newchat.session.SessionManager;
import com.jalretia.newchat.xmpp.netty.ChatXmppService;

import java.util.Arrays;
import java.util.List;

import org.openzal.zal.lib.ZimbraVersion;

@Singleton
public class ChatModuleSwitchesImpl implements ChatModuleSwitches
{
  /**
   * Root of the tree; returned by getModuleSwitch.
   */
  private final ServiceSwitch mModuleSwitch;
  private final ServiceSwitch mChatSoapSwitch;
  private final ServiceSwitch mXmppSwitch;
  private final ServiceSwitch mUserEventDestinationSwitch;
  private final ServiceSwitch mHistoryEventDestinationSwitch;
  private final ServiceSwitch mSessionCleanerSwitch;
  private final ServiceSwitch mLocalServerDestinationSwitch;
  private final ServiceSwitch mSessionManagerSwitch;
  private final ServiceSwitch mChatDebugLogSwitch;
  private final ServiceSwitch mStoreEventDestinationSwitch;
  private final ServiceSwitch mJingleLogEventDestinationSwitch;
  private final ServiceSwitch mAutoCleanupDb;
  private final ServiceSwitch mDbTimerPartitions;

  @Inject
  public ChatModuleSwitchesImpl(
    ChatXmppService    xmppService,
    ChatSoapService    chatSoapService,

    StoreEventsDestination   storeEventsDestination,
    UserEventsDestination    userEventDestination,
    HistoryEventDestination  historyEventDestination,
    JingleLogEventDestination jingleLogEventDestination,
    SessionCleaner           sessionCleaner,
    LocalServerDestination   localServerDestination,
    SessionManager           sessionManager,

    OnlyLegacyChatDisabled       onlyLegacyChatDisabled,
    ChatDebugLogService          chatDebugLogService,
    ChatDebugLogEnabledCondition chatDebugLogEnabledCondition,

    ChatAutoCleanupService chatAutoCleanupService,
    ChatDbTimerPartitions chatDbTimerPartitions,

    DbHandlerProvider dbHandlerProvider
  )
  {
    // Empty until setCondition at the end of the constructor; the switches built in between hold
    // this proxy, not the final condition.
    final SwitchConditionProxy allEnabledConditionProxy = new SwitchConditionProxy();

    // XMPP turns on only if both the module-enabled proxy and onlyLegacyChatDisabled allow it.
    final SwitchConditionAnd xmppSwitchCondition = new SwitchConditionAnd(
        allEnabledConditionProxy,
        onlyLegacyChatDisabled // Always put the Zx Chat-specific conditions after the others and, as follows, do not use it in the Proxy
    );

    // SOAP also needs Zimbra 7.0.0 or later, checked through AtLeastZimbraVersion.
    final SwitchConditionAnd soapSwitchCondition = new SwitchConditionAnd(
      allEnabledConditionProxy,
      new AtLeastZimbraVersion(ZimbraVersion.current, new ZimbraVersion("7.0.0"))
    );

    // XMPP and SOAP use their named subclasses; the remaining services use SimpleServiceSwitch
    // with a literal name.
    mXmppSwitch = new UnnecessaryServiceSwitch(
      new ChatXmppSwitch(xmppSwitchCondition, xmppService)
    );

    mChatSoapSwitch = new UnnecessaryServiceSwitch(
      new ChatSoapSwitch(soapSwitchCondition, chatSoapService)
    );

    // Wrapper choice: Mandatory for store events, user events, session cleaner, session manager,
    // timer partitions and database; Unnecessary for history, jingle log, local server, debug log,
    // auto-cleanup, XMPP and SOAP.
    mStoreEventDestinationSwitch = new MandatoryServiceSwitch(
      new SimpleServiceSwitch("store-event-destination", allEnabledConditionProxy, storeEventsDestination)
    );

    mUserEventDestinationSwitch = new MandatoryServiceSwitch(
      new SimpleServiceSwitch("user-events-destination", allEnabledConditionProxy, userEventDestination)
    );

    mHistoryEventDestinationSwitch = new UnnecessaryServiceSwitch(
      new SimpleServiceSwitch("history-event-destination", allEnabledConditionProxy, historyEventDestination)
    );

    mJingleLogEventDestinationSwitch = new UnnecessaryServiceSwitch(
      new SimpleServiceSwitch("jingle-log-event-destination", allEnabledConditionProxy, jingleLogEventDestination)
    );

    mSessionCleanerSwitch = new MandatoryServiceSwitch(
      new SimpleServiceSwitch("session-cleaner", allEnabledConditionProxy, sessionCleaner)
    );

    mLocalServerDestinationSwitch = new UnnecessaryServiceSwitch(
      new SimpleServiceSwitch("local-server-destination", allEnabledConditionProxy, localServerDestination)
    );

    mSessionManagerSwitch = new MandatoryServiceSwitch(
      new SimpleServiceSwitch("session-manager", allEnabledConditionProxy, sessionManager)
    );

    // Uses the debug-log property condition instead of the proxy, so this switch's condition does
    // not depend on the module switch.
    mChatDebugLogSwitch = new UnnecessaryServiceSwitch(
      new SimpleServiceSwitch("chat-debug-log", chatDebugLogEnabledCondition, chatDebugLogService)
    );

    // Auto-cleanup, timer partitions and database use the constructor without a condition.
    mAutoCleanupDb = new UnnecessaryServiceSwitch(
      new SimpleServiceSwitch("auto-cleanup", chatAutoCleanupService)
    );

    mDbTimerPartitions = new MandatoryServiceSwitch(
      new SimpleServiceSwitch("db-timer-partitions", chatDbTimerPartitions)
    );

    // Kept local, so it is reachable only through the aggregator, not through a field or
    // getSwitches.
    final MandatoryServiceSwitch databaseServiceSwitch = new MandatoryServiceSwitch(
        new SimpleServiceSwitch("database", dbHandlerProvider)
    );

    // Children are listed with the database switch first and the debug log switch second.
    mModuleSwitch = new ModuleServiceSwitch(
      new ServiceSwitchAggregator(
        "module",
        databaseServiceSwitch,
        mChatDebugLogSwitch,
        mXmppSwitch,
        mChatSoapSwitch,

        mStoreEventDestinationSwitch,
        mUserEventDestinationSwitch,
        mHistoryEventDestinationSwitch,
        mJingleLogEventDestinationSwitch,
        mSessionCleanerSwitch,
        mLocalServerDestinationSwitch,
        mSessionManagerSwitch,

        mAutoCleanupDb,
        mDbTimerPartitions
      )
    );

    // Must run after mModuleSwitch is assigned, since the condition wraps it; every proxy-based
    // condition above then reads the module switch's enabled state.
    allEnabledConditionProxy.setCondition(
      new SwitchEnabledCondition(mModuleSwitch)
    );
  }

  @Override
  public ServiceSwitch getModuleSwitch()
  {
    return mModuleSwitch;
  }

  @Override
  public String getModuleName()
  {
    return "ZxChat";
  }

  @Override
  public List<ServiceSwitch> getSwitches()
  {
    // Returns a fixed-size list of 11 switches; the debug log, timer partitions and database
    // switches are not included.
    return Arrays.asList(
        mModuleSwitch,
        mXmppSwitch,
        mChatSoapSwitch,
        mStoreEventDestinationSwitch,
        mUserEventDestinationSwitch,
        mHistoryEventDestinationSwitch,
        mJingleLogEventDestinationSwitch,
        mSessionCleanerSwitch,
        mLocalServerDestinationSwitch,
        mSessionManagerSwitch,
        mAutoCleanupDb
    );
  }
}
