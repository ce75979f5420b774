/*
 * Runs a nightly update download as a scheduled job that can be switched on and off as a service.
 * start registers this object with the cron scheduler and stop removes it, and the scheduler calls
 * run on the schedule given by getCronString. Each firing first checks that the extension can be
 * controlled and that the global config allows downloads. Only then does it queue
 * DownloadUpdate.exec as an activity.
 */
package com.jalretia.update.services;

import com.google.inject.Inject;
import com.jalretia.lib.CronOperation;
import com.jalretia.lib.CronSchedulerService;
import com.jalretia.lib.Error.BetaUpdateModeNotEnabled;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.lib.switches.Service;
import com.jalretia.op.ModuleName;
import com.jalretia.update.DownloadUpdate;

import org.openzal.zal.extension.ZalExtensionController;

public class DownloadUpdateCronService implements Service, CronOperation
{
  private final DownloadUpdate         mDownloadUpdate;
  private final ZalExtensionController mZalExtensionController;
  private final ActivityManager        mActivityManager;
  private final CronSchedulerService   mCronSchedulerService;
  private final GlobalConfig           mGlobalConfig;
  /**
   * Identifier handed in through setId. It stays null from construction until setId is called, and
   * getId returns whatever was last set.
   */
  private       String                 mId;

  @Inject
  public DownloadUpdateCronService(
    DownloadUpdate downloadUpdate,
    ZalExtensionController zalExtensionController,
    ActivityManager activityManager,
    CronSchedulerService cronSchedulerService,
    ConfigProvider configProvider)
  {
    this.mDownloadUpdate = downloadUpdate;
    this.mZalExtensionController = zalExtensionController;
    this.mActivityManager = activityManager;
    this.mCronSchedulerService = cronSchedulerService;
    // The GlobalConfig is fetched once here, so run consults this same object on every firing.
    this.mGlobalConfig = configProvider.getGlobalConfig();
    this.mId = null;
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
    return ModuleName.CORE;
  }

  @Override
  public String getName()
  {
    return "DownloadUpdate";
  }

  @Override
  public String getCronString()
  {
    // As a standard five-field cron expression this is minute 0, hour 2, every day.
    return "0 2 * * *";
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
    // Both conditions are re-evaluated on every firing, so a config change takes effect at the
    // next run. When either is false, the firing does nothing.
    if (mZalExtensionController.canControlExtension() && mGlobalConfig.canDownloadUpdates())
    {
      mActivityManager.addActivity(
        new Runnable()
        {
          @Override
          public void run()
          {
            try
            {
              // A BetaUpdateModeNotEnabled from exec is swallowed so the activity ends quietly;
              // any other exception is not caught here.
              mDownloadUpdate.exec();
            }
            catch (BetaUpdateModeNotEnabled betaUpdateModeNotEnabled)
            {
              /* eat the exception */
            }
          }
        }
      );
    }
  }
}
