/*
 * Routes the ZELog channels to their log writers while the service runs. start() attaches the core
 * writer to the core, backup, powerstore, chat and admin channels, and the mobile writer to
 * mobile. It adds the op writer to all six channels and the chat debug writer to chat only. stop()
 * removes exactly those pairings and then stops the chat debug writer. Dependencies arrive through
 * the injected Logging method, so the fields stay null until injection has run.
 */
package com.jalretia.core.services;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.jalretia.chat.ZEChatDebugLogWriter;
import com.jalretia.core.LogLevelRefresher;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.log.writers.ZELogWriter;
import com.jalretia.lib.switches.Service;

public class Logging implements Service
{

  private LogLevelRefresher    mLogLevelRefresher;
  private ZELogWriter          mCoreLogWriter;
  private ZELogWriter          mOpLogWriter;
  private ZELogWriter          mMobileLogWriter;
  private ZEChatDebugLogWriter mChatDebugLogWriter;

  // Injected as a method, not a constructor
  @Inject
  public void Logging(
      LogLevelRefresher logLevelRefresher,
      @Named("CoreLogWriter") ZELogWriter coreLogWriter,
      @Named("OpLogWriter") ZELogWriter opLogWriter,
      @Named("MobileLogWriter") ZELogWriter mobileLogWriter,
      ZEChatDebugLogWriter chatDebugLogWriter
  )
  {
    mLogLevelRefresher = logLevelRefresher;
    mCoreLogWriter = coreLogWriter;
    mOpLogWriter = opLogWriter;
    mMobileLogWriter = mobileLogWriter;
    mChatDebugLogWriter = chatDebugLogWriter;
  }

  @Override
  public void start() throws ServiceStartException
  {
    ZELog.core.addLogWriter(mCoreLogWriter);
    ZELog.backup.addLogWriter(mCoreLogWriter);
    ZELog.mobile.addLogWriter(mMobileLogWriter);
    ZELog.powerstore.addLogWriter(mCoreLogWriter);
    ZELog.chat.addLogWriter(mCoreLogWriter);
    ZELog.admin.addLogWriter(mCoreLogWriter);

    // With the op writer on every channel, each message goes to two writers, and chat messages go
    // to three.
    ZELog.core.addLogWriter(mOpLogWriter);
    ZELog.backup.addLogWriter(mOpLogWriter);
    ZELog.mobile.addLogWriter(mOpLogWriter);
    ZELog.powerstore.addLogWriter(mOpLogWriter);
    ZELog.chat.addLogWriter(mOpLogWriter);
    ZELog.admin.addLogWriter(mOpLogWriter);

    ZELog.chat.addLogWriter(mChatDebugLogWriter);
  }

  @Override
  public void stop()
  {
    ZELog.core.removeLogWriter(mCoreLogWriter);
    ZELog.backup.removeLogWriter(mCoreLogWriter);
    ZELog.mobile.removeLogWriter(mMobileLogWriter);
    ZELog.powerstore.removeLogWriter(mCoreLogWriter);
    ZELog.chat.removeLogWriter(mCoreLogWriter);
    ZELog.admin.removeLogWriter(mCoreLogWriter);

    ZELog.core.removeLogWriter(mOpLogWriter);
    ZELog.backup.removeLogWriter(mOpLogWriter);
    ZELog.mobile.removeLogWriter(mOpLogWriter);
    ZELog.powerstore.removeLogWriter(mOpLogWriter);
    ZELog.chat.removeLogWriter(mOpLogWriter);
    ZELog.admin.removeLogWriter(mOpLogWriter);

    // Detached from the chat channel before it is stopped, so chat logging no longer reaches it
    // once stopped.
    ZELog.chat.removeLogWriter(mChatDebugLogWriter);
    mChatDebugLogWriter.stop();
  }
}
