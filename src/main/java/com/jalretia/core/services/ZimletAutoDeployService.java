/*
 * Redeploys one named zimlet some time after startup when it is stale. The constructor builds a
 * ZimletDeployer from the assisted zimlet name and downloader plus the injected extractor. start()
 * only schedules a task on the ActivityManager and returns. That task acts only when the zimlet is
 * already deployed on LDAP and its disk version is older than the running core version. It then
 * calls deployLatestVersion and logs the outcome.
 */
package com.jalretia.core.services;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.core.zimlet.ZimletDeployer;
import com.jalretia.core.zimlet.ZimletDeployerFactory;
import com.jalretia.core.zimlet.ZimletDownloader;
import com.jalretia.core.zimlet.ZimletExtractor;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.utils.JalretiaVersion;

import org.openzal.zal.Utils;
import org.openzal.zal.lib.Version;

public class ZimletAutoDeployService implements Service
{
  /**
   * 1 × 60 × 1000 × 5 = 300000 ms, i.e. five minutes, passed as the delay to scheduleActivity.
   */
  private static final long   DEPLOY_DELAY_IN_MS = 1 * 60 * 1000 * 5;
  private final ZimletDeployer mZimletDeployer;
  private final String         mZimletName;
  private final ActivityManager mActivityManager;

  @Inject
  public ZimletAutoDeployService(
      ZimletDeployerFactory zimletDeployerFactory,
      ActivityManager activityManager,
      ZimletExtractor zimletExtractor,
      @Assisted String zimletName,
      @Assisted ZimletDownloader zimletDownloader
  )
  {
    mZimletName = zimletName;
    mActivityManager = activityManager;
    mZimletDeployer = zimletDeployerFactory.create(mZimletName, zimletExtractor, zimletDownloader);
  }

  @Override
  public void start() throws ServiceStartException
  {
    mActivityManager.scheduleActivity(
        new Runnable()
        {
          @Override
          public void run()
          {
            try {
              if (mZimletDeployer.isAlreadyDeployedOnLdap()) {

                final Version diskVersion = new Version(mZimletDeployer.getCurrentVersionFromDisk());
                // Redeploys only when the disk version is older than JalretiaVersion.current. An
                // equal or newer disk version is left alone.
                if (diskVersion.lessThan(JalretiaVersion.current)) {
                  // first() is the success flag; second() carries the reason text logged on
                  // failure.
                  final ZxPair<Boolean,String> result = mZimletDeployer.deployLatestVersion();
                  if (result.first()) {
                    ZELog.core.info("Successfully deployed zimlet " + mZimletName);
                  } else {
                    ZELog.core.err("Unable to deploy zimlet " + mZimletName + ": " + result.second());
                  }
                }
              }
            } catch (Exception ex) {
              // Any failure inside the task is logged as a warning here rather than propagating
              // out of the scheduled task.
              ZELog.core.warn("Unable to deploy latest zimlet " + mZimletName + " client: " + Utils.exceptionToString(ex));
            }
          }
        },
        DEPLOY_DELAY_IN_MS
    );
  }

  /**
   * The scheduled task is not kept, so stop() has no handle to cancel it.
   */
  @Override
  public void stop()
  {
  }
}
