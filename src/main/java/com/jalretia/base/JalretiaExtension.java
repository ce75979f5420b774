/*
 * The host calls startup and then shutdown, and both are synchronized so they never overlap.
 * startup builds the injector from JalretiaGuiceModule and publishes it to three static sInjector
 * fields. It then starts services in a fixed order, recording each one that came up. shutdown
 * stops the module aggregator and removes the account-config listener. It then stops the recorded
 * services newest first and clears its state, so a later startup begins from nothing.
 */
package com.jalretia.base;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.jalretia.backup.BackupModule;
import com.jalretia.core.CoreModule;
import com.jalretia.core.config.AccountConfigListener;
import com.jalretia.core.oplog.OperationLogService;
import com.jalretia.core.services.Logging;
import com.jalretia.lib.CronSchedulerService;
import com.jalretia.lib.ModuleAggregator;
import com.jalretia.lib.PublicAPIManager;
import com.jalretia.lib.ZERedologNotifier;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.license.LicenseManager;
import com.jalretia.license.LicenseManagerImp;
import com.jalretia.op.OperationManagerService;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Utils;
import org.openzal.zal.extension.ZalExtension;
import org.openzal.zal.extension.ZalExtensionController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The extension's entry, started by the host: builds the injector, starts the services every
 * module relies on, then the modules. shutdown stops the modules, then those services in reverse.
 */
public class JalretiaExtension implements ZalExtension
{
  /**
   * Only services whose start returned without ServiceStartException, kept in start order; these
   * are exactly what shutdown stops.
   */
  private final List<Service> mStartedServices = new ArrayList<Service>();
  /**
   * Null before startup and after shutdown; shutdown treats null as "nothing to stop".
   */
  private       Injector         mInjector;
  private       ModuleAggregator mModuleAggregator;

  @Override
  public synchronized void startup(ZalExtensionController controller, WeakReference<ClassLoader> classLoader)
  {
    mInjector = Guice.createInjector(new JalretiaGuiceModule(controller, classLoader));
    // Set before any service starts, so these fields already point at this injector while services
    // run; shutdown does not reset them.
    CoreModule.sInjector = mInjector;
    LicenseManagerImp.sInjector = mInjector;
    BackupModule.sInjector = mInjector;

    // The log writers first, so the rest of the start is logged; the licence before the modules,
    // which read it; the ZxLink server last, once the modules answer.
    start(Logging.class);
    // Each mailbox's account config is brought to the current revision as it loads.
    mInjector.getInstance(MailboxManager.class).addListener(mInjector.getInstance(AccountConfigListener.class));
    start(CronSchedulerService.class);
    start(ZERedologNotifier.class);
    start(OperationLogService.class);
    start(OperationManagerService.class);
    start(LicenseManager.class);

    mModuleAggregator = mInjector.getInstance(ModuleAggregator.class);
    // Runs after every core service has been started, though some of those starts may have failed
    // and only been logged.
    mModuleAggregator.initServerMode();

    start(PublicAPIManager.class);
    ZELog.core.info("Extension started");
  }

  @Override
  public synchronized void shutdown()
  {
    // Returns at once if startup never ran or shutdown already ran, so a second call does nothing.
    if (mInjector == null)
    {
      return;
    }
    if (mModuleAggregator != null)
    {
      // Modules stop first, while the services they rely on are still running.
      mModuleAggregator.stop();
    }
    // Mirrors the addListener made during startup, using the same injector.
    mInjector.getInstance(MailboxManager.class).removeListener(mInjector.getInstance(AccountConfigListener.class));

    // Reversed copy, so Logging, started first, stops last and the other services can still log
    // while they stop.
    List<Service> services = new ArrayList<Service>(mStartedServices);
    Collections.reverse(services);
    for (Service service : services)
    {
      try
      {
        service.stop();
      }
      catch (RuntimeException ex)
      {
        // A failing stop is logged and the loop goes on, so one service cannot keep the rest
        // running.
        ZELog.core.warn("Unable to stop " + service.getClass().getSimpleName() + ": " + Utils.exceptionToString(ex));
      }
    }
    // Cleared together with the two fields below, so a new startup starts with an empty record and
    // a fresh injector.
    mStartedServices.clear();
    mModuleAggregator = null;
    mInjector = null;
  }

  private void start(Class<? extends Service> serviceClass)
  {
    // A start that throws ServiceStartException is logged and not recorded, so startup continues
    // with the next service and shutdown never tries to stop this one.
    Service service = mInjector.getInstance(serviceClass);
    try
    {
      service.start();
      mStartedServices.add(service);
    }
    catch (Service.ServiceStartException ex)
    {
      ZELog.core.err("Unable to start " + serviceClass.getSimpleName() + ": " + Utils.exceptionToString(ex));
    }
  }
}
