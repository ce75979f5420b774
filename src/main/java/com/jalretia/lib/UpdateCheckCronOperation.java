/*
 * A daily cron job that checks for updates and then notifies about them, registered with the cron
 * scheduler by start and removed by stop. Its schedule is picked at random once per instance; as a
 * singleton, that is once per injector.
 */
package com.jalretia.lib;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.core.services.FirstCheckUpdateNotifier;
import com.jalretia.lib.Error.UnableToCheckUpdatesError;
import com.jalretia.lib.switches.Service;
import com.jalretia.op.ModuleName;

import java.util.Random;

@Singleton
public class UpdateCheckCronOperation
  implements CronOperation, Service
{
  private final FirstCheckUpdateNotifier mCheckUpdateNotifier;
  private final CronSchedulerService mCronSchedulerService;
  private final DoCheckUpdateCommand mDoCheckUpdateCommand;
  private String mId = null;
  private String mCronString;

  @Inject
  public UpdateCheckCronOperation(DoCheckUpdateCommand doCheckUpdateCommand, FirstCheckUpdateNotifier checkUpdateNotifier, CronSchedulerService cronSchedulerService)
  {
    mDoCheckUpdateCommand = doCheckUpdateCommand;
    mCheckUpdateNotifier = checkUpdateNotifier;
    mCronSchedulerService = cronSchedulerService;

    // m falls in 0-59 and h in 3-6. For m=17 and h=5 the string is "17 5 * * *", which in the
    // usual five-field cron layout means 05:17 every day.
    Random random = new Random();
    int m = random.nextInt(60);
    int h = random.nextInt(4) + 3;
    mCronString = String.valueOf(m) + " " + String.valueOf(h) + " * * *";
  }

  public ModuleName getModule() {
    return ModuleName.CORE;
  }
  public String getName() {
    return "UpdateCheck";
  }
  public String getCronString() {
    return mCronString;
  }

  public String getId()
  {
    return mId;
  }

  public void setId(String id)
  {
    mId = id;
  }

  public void run()
  {
    // A failed update check is ignored, so the notifier runs after every scheduled run whether the
    // check succeeded or not.
    try {
      mDoCheckUpdateCommand.execute();
    } catch (UnableToCheckUpdatesError e) {
    }
    mCheckUpdateNotifier.checkAndNotifyUpdates();
  }

  public void start() throws Service.ServiceStartException
  {
    mCronSchedulerService.updateCronOperation(this);
  }

  public void stop()
  {
    mCronSchedulerService.removeCronOperation(this);
  }
}
