/*
 * Runs the chat cleanup procedure on a cron schedule: start hands this object to the scheduler
 * through updateCronOperation, stop removes it, and the id passed to setId is kept for getId.
 */
package com.jalretia.chat.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.CronOperation;
import com.jalretia.lib.CronSchedulerService;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.newchat.cleanup.ChatAutoCleanupProcedure;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.op.ModuleName;

import org.openzal.zal.Utils;

@Singleton
public class ChatAutoCleanupService implements Service, CronOperation
{
  private final CronSchedulerService mCronSchedulerService;
  private final ChatAutoCleanupProcedure mChatAutoCleanupProcedure;
  /**
   * Null until setId is called.
   */
  private String mId;

  @Inject
  public ChatAutoCleanupService(
    CronSchedulerService cronSchedulerService,
    ChatAutoCleanupProcedure chatAutoCleanupProcedure
  )
  {
    mCronSchedulerService = cronSchedulerService;
    mChatAutoCleanupProcedure = chatAutoCleanupProcedure;
  }

  @Override
  public void start() throws ServiceStartException
  {
    mCronSchedulerService.updateCronOperation(this);
  }

  @Override
  public void stop()
  {
    mCronSchedulerService.removeCronOperation(this);
  }

  @Override
  public ModuleName getModule()
  {
    return ModuleName.CHAT;
  }

  @Override
  public String getName()
  {
    return "Chat Auto Cleanup Service";
  }

  @Override
  public String getCronString()
  {
    // Standard cron fields: minute 15, hour 2, any day, month and weekday, so it runs once a day
    // at 02:15.
    return "15 2 * * *";
  }

  @Override
  public String getId()
  {
    return mId;
  }

  @Override
  public void setId(String id)
  {
    mId = id;
  }

  @Override
  public void run()
  {
    // Only ChatDbException is caught and logged as a warning, so a failed cleanup ends this run
    // quietly; other runtime exceptions leave run.
    try {
      mChatAutoCleanupProcedure.cleanup();
    } catch (ChatDbException e) {
      ZELog.chat.warn("Exception during chat cleanup: " + Utils.exceptionToString(e));
    }
  }
}
