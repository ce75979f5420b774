/*
 * Registers the chat module's PAPI handlers in a provider map keyed by action name. The factory
 * first builds the common handler set for ModuleName.CHAT, which takes the chat module switches,
 * and that set is loaded into the map. The chat-specific handlers are then put in one by one.
 * Every handler is injected once and kept in a final field, so the same instance serves every
 * request routed to its key.
 */
package com.jalretia.chat.papi;

import com.google.inject.Inject;
import com.jalretia.chat.services.ChatModuleSwitches;
import com.jalretia.lib.CommonPapiHandlerPopulatorFactory;
import com.jalretia.lib.PapiHandlerPopulator;
import com.jalretia.lib.PapiHandlerProviderMap;
import com.jalretia.op.ModuleName;

public class ChatPapiHandlerPopulator implements PapiHandlerPopulator
{
  /**
   * Used only to build the common handlers, together with mModuleSwitches.
   */
  private final CommonPapiHandlerPopulatorFactory commonPapiHandlerPopulatorFactory;
  private final ChatModuleSwitches  mModuleSwitches;
  private final GetAccountStatusHandler mGetAccountStatusHandler;
  private final GetServerStatusHandler mGetServerStatusHandler;
  private final DoDeployZimlet mDoDeployZimlet;
  private final DoAddBuddiesHandler mDoAddBuddiesHandler;
  private final DoMakeBuddiesHandler mDoMakeBuddiesHandler;
  private final DoRemoveBuddiesHandler mDoRemoveBuddiesHandler;
  private final GetBuddyListHandler mGetBuddyListHandler;
  private final DoClearChatDatabaseHandler mDoClearChatDatabaseHandler;
  private final DoCleanBuddyHandler mDoCleanBuddyHandler;
  private final DoMigrateZimbraIM mDoMigrateZimbraIM;
  private final DoCleanupHandler mDoCleanupHandler;
  private final DoShowBuddiesHandler mDoShowBuddiesHandler;
  private final EnableDisableXMPPServerHandler mEnableDisableXMPPServerHandler;

  @Inject
  public ChatPapiHandlerPopulator(
    CommonPapiHandlerPopulatorFactory commonPapiHandlerPopulatorFactory,
    ChatModuleSwitches chatModuleSwitches,
    GetAccountStatusHandler getAccountStatusHandler,
    GetServerStatusHandler getServerStatusHandler,
    DoDeployZimlet doDeployZimlet,
    DoAddBuddiesHandler doAddBuddiesHandler,
    DoMakeBuddiesHandler doMakeBuddiesHandler,
    DoRemoveBuddiesHandler doRemoveBuddiesHandler,
    GetBuddyListHandler getBuddyListHandler,
    DoClearChatDatabaseHandler doClearChatDatabaseHandler,
    DoCleanBuddyHandler doCleanBuddyHandler,
    DoMigrateZimbraIM doMigrateZimbraIM,
    DoCleanupHandler doCleanupHandler,
    DoShowBuddiesHandler doShowBuddiesHandler,
    EnableDisableXMPPServerHandler enableDisableXMPPServerHandler
  )
  {
    this.commonPapiHandlerPopulatorFactory = commonPapiHandlerPopulatorFactory;
    mModuleSwitches = chatModuleSwitches;
    mGetAccountStatusHandler = getAccountStatusHandler;
    mGetServerStatusHandler = getServerStatusHandler;
    mDoDeployZimlet = doDeployZimlet;
    mDoAddBuddiesHandler = doAddBuddiesHandler;
    mDoMakeBuddiesHandler = doMakeBuddiesHandler;
    mDoRemoveBuddiesHandler = doRemoveBuddiesHandler;
    mGetBuddyListHandler = getBuddyListHandler;
    mDoClearChatDatabaseHandler = doClearChatDatabaseHandler;
    mDoCleanBuddyHandler = doCleanBuddyHandler;
    mDoMigrateZimbraIM = doMigrateZimbraIM;
    mDoCleanupHandler = doCleanupHandler;
    mDoShowBuddiesHandler = doShowBuddiesHandler;
    mEnableDisableXMPPServerHandler = enableDisableXMPPServerHandler;
  }

  /**
   * Common entries go in before the chat-specific puts, so a chat key matching a common one is
   * written last.
   */
  @Override
  public void populate(final PapiHandlerProviderMap papiHandlerProviderMap)
  {
    papiHandlerProviderMap.populate(commonPapiHandlerPopulatorFactory.create(ModuleName.CHAT, mModuleSwitches));
    papiHandlerProviderMap.put("getAccountStatus", mGetAccountStatusHandler);
    papiHandlerProviderMap.put("getServerStatus", mGetServerStatusHandler);
    papiHandlerProviderMap.put("doDeployZimlet", mDoDeployZimlet);
    papiHandlerProviderMap.put("doAddBuddies", mDoAddBuddiesHandler);
    papiHandlerProviderMap.put("doMakeBuddies", mDoMakeBuddiesHandler);
    papiHandlerProviderMap.put("doRemoveBuddies", mDoRemoveBuddiesHandler);
    papiHandlerProviderMap.put("getBuddyList", mGetBuddyListHandler);
    // Registered as "doClearChatDB", which differs from the class name; the string key is the name
    // under which the handler is registered.
    papiHandlerProviderMap.put("doClearChatDB", mDoClearChatDatabaseHandler);
    papiHandlerProviderMap.put("doCleanBuddy", mDoCleanBuddyHandler);
    papiHandlerProviderMap.put("doMigrateZimbraIM", mDoMigrateZimbraIM);
    papiHandlerProviderMap.put("doCleanup", mDoCleanupHandler);
    papiHandlerProviderMap.put("doShowBuddies", mDoShowBuddiesHandler);
    // The key "xmppserver" is lowercase and has no do/get prefix, unlike the other keys.
    papiHandlerProviderMap.put("xmppserver", mEnableDisableXMPPServerHandler);
  }
}
