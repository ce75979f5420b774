/*
 * Pulls a full license from the other configured servers, hourly, while the local license is still
 * a trial or empty license. start registers the object with the cron scheduler and also queues one
 * run at once through the ActivityManager; stop unregisters it. Each run asks every other server
 * for its raw license over a link stream. It activates that license when the remote type is
 * Purchased, Perpetual or ISP, and stops once the local license is no longer a trial or empty one.
 * Otherwise a later remote trial start date can be copied into the local trial.
 */
package com.jalretia.lib;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.InvalidPacketError;
import com.jalretia.lib.Error.LicenseError;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.license.LicenseFactory;
import com.jalretia.license.LicenseManager;
import com.jalretia.license.RawLicense;
import com.jalretia.license.licenses.EmptyLicense;
import com.jalretia.license.licenses.License;
import com.jalretia.license.licenses.TrialLicense;
import com.jalretia.op.ModuleName;
import com.jalretia.utils.PackageVendor;

import java.io.IOException;
import java.util.Random;

import org.openzal.zal.Utils;

@Singleton
public class LicenseSynchronizer implements CronOperation, Service
{
  private final CronSchedulerService mScheduler;
  private final LicenseManager       mLicenseManager;
  private final LicenseFactory       mLicenseFactory;
  private final ZEClientHelper       mClientHelper;
  private final ActivityManager      mActivityManager;
  private final ConfigAccessor       mConfigAccessor;
  private final PackageVendor        mPackageVendor;
  /**
   * Stays empty until setId is called.
   */
  private       String               mId = "";
  private final String mCronString;

  @Inject
  public LicenseSynchronizer( CronSchedulerService scheduler,
                              LicenseManager licenseManager,
                              LicenseFactory licenseFactory,
                              ZEClientHelper clientHelper,
                              ActivityManager activityManager,
                              ConfigAccessor configAccessor,
                              PackageVendor packageVendor )
  {
    mScheduler = scheduler;
    mLicenseManager = licenseManager;
    mLicenseFactory = licenseFactory;
    mClientHelper = clientHelper;
    mActivityManager = activityManager;
    mConfigAccessor = configAccessor;
    mPackageVendor = packageVendor;

    Random random = new Random();
    // The minute is chosen once per instance and kept for its lifetime, e.g. nextInt returning 17
    // gives '17 * * * *'.
    final int minute = random.nextInt(60);
    mCronString = String.valueOf(minute) + " * * * *"; //每小时在随机的分钟执行一次
  }

  public String getLoggerName()
  {
    return getName();
  }

  @Override
  public ModuleName getModule()
  {
    return ModuleName.CORE;
  }

  @Override
  public String getName()
  {
    return "Multiserver License Synchronizer";
  }

  @Override
  public String getCronString()
  {
    return mCronString;
  }

  @Override
  public String getId()
  {
    return mId;
  }

  @Override
  public void setId( String id )
  {
    mId = id;
  }

  @Override
  public void start() throws ServiceStartException
  {
    mScheduler.updateCronOperation( this );
    mActivityManager.addActivity( new Runnable(){

      @Override
      public void run()
      {
        LicenseSynchronizer.this.run();
      }
    } );
  }

  @Override
  public void stop()
  {
    mScheduler.removeCronOperation( this );
  }

  @Override
  public void run()
  {
    // The log context is frozen with this logger name for the whole run and is always ended in the
    // finally block, even on the early return.
    CurrentLogContext.begin()
            .setLoggerName( getName() )
            .freeze();

    try
    {
      License license = mLicenseManager.getLicense();
      // Licenses other than trial or empty need no syncing, so the run ends at once.
      if ( !(license instanceof TrialLicense) && !(license instanceof EmptyLicense) )
      {
        return;
      }

      JSONObject request = new JSONObject();
      request.put( "module", "ZxCore" );
      request.put( "zxlink", true );
      request.put( "action", "getRawLicense" );

      for ( String server : mConfigAccessor.getServerList() )
      {
        // The current server is skipped, so a single-server list sends no requests.
        if ( !server.equals( mConfigAccessor.getCurrentServer() ) )
        {
          ZELinkStream stream = mClientHelper.sendRequestTo( request, server );
          try
          {
            copyLicenseFromRemote( stream, license );
            // The license is read again after each server because copyLicenseFromRemote may have
            // activated a new one, which ends the loop early.
            license = mLicenseManager.getLicense();
            if ( !(license instanceof TrialLicense) && !(license instanceof EmptyLicense) )
            {
              break;
            }
          }
          finally
          {
            // Each stream is closed even when reading it throws; such a throwable ends the whole
            // loop and is only logged at debug level.
            stream.close();
          }
        }
      }
    }
    catch ( Throwable ex )
    {
      ZELog.core.debug( "Exception: " + Utils.exceptionToString(ex) );
    }
    finally
    {
      CurrentLogContext.end();
    }
  }

  private void copyLicenseFromRemote( ZELinkStream stream, License license )
          throws JSONException, IOException, LicenseError, InvalidPacketError
  {
    JSONObject info = stream.getJSON();
    // A response without ok=true is ignored and the next server is tried.
    if ( info.optBoolean( "ok", false ) )
    {
      JSONObject response = info.getJSONObject( "response" );

      String type = response.getString( "type" );
      if ( type.equals( "Purchased" ) || type.equals( "Perpetual" ) || type.equals( "ISP" ) )
      {
        // The license bytes follow the JSON header as the next data stream on the same link.
        ZELinkStream.ZEProtocolDataStream dataStream = stream.nextDataStream();
        byte[] rawLicense = dataStream.getContent();
        try
        {
          mLicenseManager.activateNewLicense( mLicenseFactory.createLicense( new RawLicense(
                  rawLicense ) ) );
        }
        catch ( LicenseError ex )
        {
          // The error is logged and rethrown, which ends the current run through run's catch
          // block.
          ZELog.core.err( "Unable to load license" );
          throw ex;
        }
      }
      else if ( !mPackageVendor.isZimbraVersion() )
      {
        // This branch casts the local license to TrialLicense. The remote start date is applied
        // only when it is later than the local one, e.g. a remote start 1000 ms after the local
        // one moves the trial start forward.
        TrialLicense trialLicense = (TrialLicense) license;

        if ( type.equals( "Trial" ) && response.has( "startDate" ) )
        {
          long startDate = response.optLong( "startDate" );
          if ( startDate > trialLicense.getStartDate().getTimeInMillis() )
          {
            mLicenseManager.updateTrialLicense( startDate );
          }
        }
      }
    }
  }
}
