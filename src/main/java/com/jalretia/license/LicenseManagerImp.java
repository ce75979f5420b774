/*
 * Holds the license active in this process and swaps it as licenses are loaded, renewed or
 * replaced, telling every module after each swap. start loads the blacklist, activates the saved
 * license or a default, queues a background renewal, then registers a daily renewal cron and a
 * check cron that runs every 15 minutes; stop unregisters both crons. The current license, the
 * blacklist and the last anomaly list are shared state behind one reentrant lock, so locked
 * methods can call each other, as loadTrialLicense does into activateNewLicense. Persisted license
 * bytes go through LicenseStore, and the config key "license-mode" picks between the saved license
 * and the migration license at startup.
 */
package com.jalretia.license;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.jalretia.base.ModuleProvider;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.CronSchedulerService;
import com.jalretia.lib.DoCheckUpdateCommand;
import com.jalretia.lib.Error.LicenseError;
import com.jalretia.lib.Error.UnableToCheckUpdatesError;
import com.jalretia.lib.Error.UnableToReadLicenseFileError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEModule;
import com.jalretia.lib.ZERedologNotifier;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.log.ZELog;
import com.jalretia.license.anomaly.LicenseAnomaly;
import com.jalretia.license.anomaly.LicenseAnomalyList;
import com.jalretia.license.licenses.EmptyLicense;
import com.jalretia.license.licenses.LegacyPerpetualLicense;
import com.jalretia.license.licenses.License;
import com.jalretia.license.licenses.LicenseNotificationList;
import com.jalretia.license.licenses.MigLicense;
import com.jalretia.license.licenses.NullLicense;
import com.jalretia.license.licenses.TrialLicense;
import com.jalretia.notification.NotificationGroup;
import com.jalretia.notification.ZENotifier;
import com.jalretia.notifications.WarningModulesNotLicensedAnymore;
import com.jalretia.notifications.WarningReplacePerpetual;
import com.jalretia.notifications.WarningUndersized;
import com.jalretia.op.ModuleName;
import com.jalretia.utils.DateUtils;
import com.jalretia.utils.GlobalAccountCount;
import com.jalretia.utils.PackageVendor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

@Singleton
public class LicenseManagerImp implements LicenseManager
{
  /**
   * Reentrant, so a thread that already holds it (loadTrialLicense calling activateNewLicense) can
   * take it again without deadlocking.
   */
  private final ReentrantLock mLock = new ReentrantLock();
  private final GlobalAccountCount mGlobalAccountCount;
  private final TrialDateStore mTrialDateStore;
  private final LicenseStore mLicenseStore;
  private final LicenseRenewalCron mDailyLicenseRenewal;
  private final ZELicenseCronCheck mLicenseCronCheck;
  private final DoCheckUpdateCommand mDoCheckUpdateCommand;
  private final Provisioning                mProvisioning;
  private final CronSchedulerService        mScheduler;
  private final ConfigAccessor              mConfigAccessor;
  private final ActivityManager             mActivityManager;
  private final LicenseFactory              mLicenseFactory;
  private final ModuleProvider              mModuleProvider;
  private final ZENotifier                 mZeNotifier;
  private final PackageVendor               mPackageVendor;

  /**
   * Replaced from config in start and passed to every anomaly computation, so blacklisted ids
   * affect both licenseChecks and compareWithCurrentLicense.
   */
  private Blacklist mBlacklist = new Blacklist();
  /**
   * A non-null placeholder until start activates a real license, so getLicense and the crons have
   * something to call before then.
   */
  private License mLicense = new NullLicense();
  /**
   * Result of the last licenseChecks; an equals comparison against it decides whether modules and
   * admins hear about a change.
   */
  private LicenseAnomalyList mCurrentAnomalyList = new LicenseAnomalyList();
  /**
   * Supplies the start date for a new trial and the base time for getTrialExpirationDate.
   */
  private Clock mClock = ActualClock.sInstance;

  /**
   * Must be assigned before the deprecated getInstance is called, since that method reads it
   * directly.
   */
  public static Injector sInjector;

  @Deprecated
  public static LicenseManager getInstance()
  {
    return sInjector.getInstance(LicenseManagerImp.class);
  }

  @Inject
  public LicenseManagerImp(DoCheckUpdateCommand doCheckUpdateCommand,
                           Provisioning provisioning,
                           CronSchedulerService scheduler,
                           ConfigAccessor configAccessor,
                           ActivityManager activityManager,
                           ZERedologNotifier redologNotifier,
                           LicenseFactory licenseFactory,
                           ModuleProvider moduleProvider,
                           ZENotifier zeNotifier,
                           PackageVendor packageVendor)
  {
    mDoCheckUpdateCommand = doCheckUpdateCommand;
    mScheduler = scheduler;
    mConfigAccessor = configAccessor;
    mActivityManager = activityManager;
    mLicenseFactory = licenseFactory;
    mModuleProvider = moduleProvider;
    mZeNotifier = zeNotifier;
    mPackageVendor = packageVendor;
    // The store, crons and account counter are built here rather than injected; both crons keep a
    // reference back to this manager.
    mLicenseStore = new LicenseStore();
    mTrialDateStore = new TrialDateStore(provisioning, redologNotifier);
    mDailyLicenseRenewal = new LicenseRenewalCron(this);
    mGlobalAccountCount = new GlobalAccountCount(provisioning);
    mLicenseCronCheck = new ZELicenseCronCheck(this, "*/15 * * * *");
    mProvisioning = provisioning;
  }

  @Override
  public void start()
  {
    // The blacklist is read before any license is activated, so the first anomaly computation
    // already sees the blacklisted ids.
    mBlacklist.loadFromConfig(mConfigAccessor);

    activateSavedLicense();

    // Queued as an activity, so start returns without waiting for the renewal, and a renewal
    // failure does not stop the crons from being registered.
    forceLicenseRenewal();

    mScheduler.updateCronOperation(mDailyLicenseRenewal);
    mScheduler.updateCronOperation(mLicenseCronCheck);
  }

  @Override
  public void stop()
  {
    mScheduler.removeCronOperation(mDailyLicenseRenewal);
    mScheduler.removeCronOperation(mLicenseCronCheck);
  }

  @Override
  public void forceLicenseRenewal()
  {
    // Runs on the activity manager; any Throwable from dailyRenewal or activation is logged as a
    // warning and never reaches the caller.
    mActivityManager.addActivity(new Runnable()
    {
      @Override
      public void run()
      {
        try {
          License newLicense = getLicense().dailyRenewal(LicenseManagerImp.this);
          activateNewLicense(newLicense);
        }
        catch(Throwable ex)
        {
          ZELog.core.warn("Unable to renew license: " + Utils.exceptionToString(ex));
        }
      }
    });
  }

  @Override
  public void forceLicenseRenewalSync() throws License.LicenseRenewError
  {
    // Synchronous variant: a LicenseRenewError from dailyRenewal reaches the caller, and nothing
    // is activated in that case.
    License newLicense = getLicense().dailyRenewal(LicenseManagerImp.this);
    activateNewLicense(newLicense);
  }

  private void lock() { mLock.lock(); }
  private void unlock() { mLock.unlock(); }

  @Override
  public void addBlacklistIds(Collection<Long> ids)
  {
    lock();
    try {
      // The ids are saved to config while still under the lock, so two concurrent calls cannot
      // save a list that is missing one of their additions.
      mBlacklist.add(ids);
      mBlacklist.saveToConfig(mConfigAccessor);
    }
    finally {
      unlock();
    }
  }

  @Override
  public License getLicense()
  {
    lock();
    try {
      return mLicense;
    }
    finally {
      unlock();
    }
  }

  @Override
  public void loadTrialLicense()
  {
    // On the Zimbra package vendor there is no trial; restoreDefaultLicense uses an EmptyLicense
    // there instead.
    if(mPackageVendor.isZimbraVersion()) {
      throw new UnsupportedOperationException();
    }

    lock();
    try {
      Calendar calendar;

      // A stored start date is reused, so restarts do not reset the trial; only the first call
      // stores the current time.
      if (mTrialDateStore.hasTrialDate()) {
        calendar = mTrialDateStore.getTrialDate();
        ZELog.core.info("JalreTia loaded trial license, started on: " + DateUtils.toString(calendar));
      } else {
        calendar = mClock.getCurrentTime();
        mTrialDateStore.writeTrialDate(calendar);
        ZELog.core.info("JalreTia created a new trial license, started on: " + DateUtils.toString(calendar));
      }

      loadTrialLicense(calendar);
    }
    finally {
      unlock();
    }
  }

  @Override
  public void updateTrialLicense(long startDate)
  {
    // startDate is epoch milliseconds; it replaces the stored start date and reactivates the trial
    // from it.
    Calendar calendar = new GregorianCalendar();
    calendar.setTimeInMillis(startDate);
    mTrialDateStore.writeTrialDate(calendar);
    loadTrialLicense(calendar);
  }

  @Override
  public void loadZxMigLicense()
  {
    lock();
    try {
      // Only swaps the in-memory license: nothing is persisted, modules are not told, and
      // postActivate is not run.
      mLicense = new MigLicense(mGlobalAccountCount);
    }
    finally {
      unlock();
    }
  }

  private void licenseChanged()
  {
    ZELog.core.debug("license changed");

    // Every module from the provider is told, so each one can re-read what it is now licensed for.
    for(ZEModule module: mModuleProvider.getModules())
    {
      module.licenseChanged();
    }
  }

  @Override
  public void activateNewLicense(License license)
  {
    // Passing the instance that is already active does nothing: no write, no update check, no
    // module notification.
    if(getLicense() == license)
      return;

    lock();
    try {
      mLicense = license;
      // Setting the mode back to "jalretia" makes the next activateSavedLicense read the license
      // file instead of choosing the migration license.
      mConfigAccessor.set("license-mode", "jalretia");
      mConfigAccessor.flush();

      // The update check is queued in the background; an UnableToCheckUpdatesError is swallowed,
      // so activation never depends on it.
      mActivityManager.addActivity(new Runnable()
      {
        @Override
        public void run()
        {
          try {
            mDoCheckUpdateCommand.execute(true);
          }
          catch(UnableToCheckUpdatesError ex)
          {
            // nop
          }
        }
      });
    }
    finally {
      unlock();
    }

    // The file is written after the lock is released; if the write fails, the license stays active
    // in memory but will not survive a restart.
    try {
      license.writeLicense(mLicenseStore);
    } catch (IOException ex) {
      ZELog.core.err("Unable to write license: " + Utils.exceptionToString(ex));
    }

    // postActivate is called on whatever mLicense holds when the activity runs, not necessarily
    // the argument.
    mActivityManager.addActivity(new Runnable()
    {
      @Override
      public void run()
      {
        mLicense.postActivate(LicenseManagerImp.this);
      }
    });

    licenseChanged();
  }

  @Override
  public void acticateVolatileLicense(License license)
  {
    if(getLicense() == license)
      return;

    lock();
    try {
      mLicense = license;
    }
    finally {
      unlock();
    }

    mActivityManager.addActivity(new Runnable()
    {
      @Override
      public void run()
      {
        mLicense.postActivate(LicenseManagerImp.this);
      }
    });

    licenseChanged();
  }

  @Override
  public void activateSavedLicense()
  {
    // Missing key defaults to "jalretia"; only the exact value "zxmig" selects the migration
    // license.
    String licenseMode = mConfigAccessor.get("license-mode", "jalretia");
    if (licenseMode.equals("zxmig")) {
      loadZxMigLicense();
      ZELog.core.info("ZxMig mode");
      return;
    }

    boolean loaded = false;

    // A read error or a license the factory rejects is reported as a LICENSE notification, and
    // loaded stays false so the default license is used below.
    if(mLicenseStore.hasLicenseFile()) {
      try {
        RawLicense rawLicense = mLicenseStore.getRawLicense();
        RawRenewLicense rawRenewLicense = mLicenseStore.getRawRenewLicense();
        activateNewLicense(mLicenseFactory.createLicense(rawLicense, rawRenewLicense));
        loaded = true;
        ZELog.core.info("Using saved license.");
      }
      catch(IOException ex)
      {
        ZxError newEx = new UnableToReadLicenseFileError();
        newEx.initCause(ex);
        mZeNotifier.notify(new ZESimpleNotification(NotificationGroup.LICENSE, newEx), false);
      }
      catch(LicenseError ex)
      {
        mZeNotifier.notify(new ZESimpleNotification(NotificationGroup.LICENSE, ex), false);
      }
    }

    if(!loaded)
      restoreDefaultLicense();
  }

  @Override
  public void licenseChecks(boolean notifications)
  {
    ZELog.core.debug("license check");

    lock();
    try {
      // The account count comes from the current license, and anomalies are computed against the
      // blacklist.
      long numAccount = mLicense.getAccountCount();
      LicenseAnomalyList anomalyList = mLicense.getAnomalyList(mBlacklist, numAccount);

      // Anomaly lists that compare equal mean nothing changed, so the modules are not told and no
      // mail is sent.
      boolean anomalyListChanged = !anomalyList.equals(mCurrentAnomalyList);
      if(anomalyListChanged) {
        mCurrentAnomalyList = anomalyList;
        licenseChanged();
      }

      // Mail goes out only when the list changed and is not empty; dropping to no anomalies still
      // tells the modules but sends nothing.
      if(notifications && anomalyListChanged && !mCurrentAnomalyList.isEmpty()) {
        LicenseNotificationList notificationList = createNotificationList(mCurrentAnomalyList);
        new LicenseNotifier(mProvisioning, mZeNotifier).sendLicenseNotifications(notificationList);
      }
    }
    finally {
      unlock();
    }
  }

  private LicenseNotificationList createNotificationList(LicenseAnomalyList anomalyList)
  {
    LicenseNotificationList notificationList = new LicenseNotificationList();

    for(LicenseAnomaly anomaly: anomalyList)
    {
      notificationList.add(anomaly.createWarning());
    }
    return notificationList;
  }

  @Override
  public LicenseNotificationList compareWithCurrentLicense(License newLicense)
  {
    // Compares before activation: the account count comes from the license still active, and the
    // new license is checked against it.
    License oldLicense = getLicense();

    lock();
    final int numAccount;
    try {
      numAccount = mLicense.getAccountCount();
    }
    finally {
      unlock();
    }

    LicenseAnomalyList newAnomalies = newLicense.getAnomalyList(mBlacklist, numAccount);

    LicenseNotificationList result = createNotificationList(newAnomalies);

    // Warns when a legacy perpetual license would be replaced by any other kind.
    if(oldLicense instanceof LegacyPerpetualLicense &&
       !(newLicense    instanceof LegacyPerpetualLicense))
    {
      result.add(new WarningReplacePerpetual());
    }

    Collection<LicenseModule> oldModules = oldLicense.getModules();
    List<String> modulesNotLicensedAnymore = new ArrayList<String>();
    // Collects the commercial names of modules the old license covers and the new one does not; a
    // module the old license already left unlicensed is skipped.
    for(LicenseModule oldModule: oldModules)
    {
      boolean moduleWasLicensed      = oldLicense.isModuleLicensed(oldModule.moduleName);
      boolean moduleWillBeLicensed   = newLicense.isModuleLicensed(oldModule.moduleName);

      if(moduleWasLicensed && !moduleWillBeLicensed) {
        modulesNotLicensedAnymore.add(
          ModuleName.fromString(oldModule.moduleName).getCommercialName());
      }
    }

    if(!modulesNotLicensedAnymore.isEmpty()) {
      result.add(new WarningModulesNotLicensedAnymore(modulesNotLicensedAnymore));
    }

    // Adds an undersized warning when the new license's user count does not cover the current
    // accounts.
    if(!newLicense.areUsersLicensed(numAccount)) {
      result.add(new WarningUndersized(newLicense.getLicensedUsers(), numAccount));
    }

    // Differences specific to the old license type are appended last.
    result.addAll(oldLicense.compareWith(newLicense));

    return result;
  }

  @Override
  public void loadTrialLicense(Calendar calendar)
  {
    if(mPackageVendor.isZimbraVersion()) {
      throw new UnsupportedOperationException();
    }

    // Each trial license gets its own GlobalAccountCount rather than sharing mGlobalAccountCount.
    TrialLicense license = new TrialLicense(
      new GlobalAccountCount(mProvisioning), calendar);
    activateNewLicense(license);
  }

  @Override
  public Date getTrialExpirationDate()
  {
    if(mPackageVendor.isZimbraVersion()) {
      throw new UnsupportedOperationException();
    }

    // Defaults to now; if no trial date is stored yet, that time is saved as the trial start.
    Calendar calendar = mClock.getCurrentTime();
    lock();
    try {
      if (mTrialDateStore.hasTrialDate())
      {
        calendar = mTrialDateStore.getTrialDate();
        ZELog.core.info("JalreTia loaded trial license, started on: " + DateUtils.toString(calendar));
      }
      else
      {
        mTrialDateStore.writeTrialDate(calendar);
        ZELog.core.info("JalreTia created a new trial license, started on: " + DateUtils.toString(calendar));
      }

      // Expiry is 30 days after the start, so a trial started on day 10 of a month at noon expires
      // at the same time 30 days later.
      calendar.add(Calendar.DAY_OF_MONTH, 30);
    }
    finally {
      unlock();
    }
    return calendar.getTime();
  }

  @Override
  public void restoreDefaultLicense()
  {
    // The default license depends on the package vendor: an empty license for Zimbra, otherwise a
    // trial that reuses any stored start date.
    if(mPackageVendor.isZimbraVersion())
    {
      activateNewLicense(new EmptyLicense());
    }
    else
    {
      loadTrialLicense();
    }
  }
}
