/*
 * Turns on a module's top-level switch and reports start failures instead of letting them
 * propagate. Each caught failure is logged and sent to the notifier as an admin notification built
 * by ServiceFailureNotificationBuilder. Subclasses only choose which ServiceSwitchProvider is
 * injected.
 */
package com.jalretia.lib.switches;

import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.log.ZELog;
import com.jalretia.notification.ZENotifier;

public class ModuleStarter
{
  private final ZENotifier                  mNotifier;
  private final ServiceSwitchProvider mServiceSwitchProvider;


  public ModuleStarter(
     ZENotifier         notifier,
    ServiceSwitchProvider serviceSwitchProvider
  )
  {
    mNotifier = notifier;
    mServiceSwitchProvider = serviceSwitchProvider;
  }

  public void start()
  {
    SwitchConditionNotification conditionNotification = new SwitchConditionNotification();
    try
    {
      mServiceSwitchProvider.getModuleSwitch().turnOn(conditionNotification);
    }
    catch (Service.UnnecessaryServiceStartException e)
    {
      // Reached when only optional sub-services failed; this subtype of ServiceStartException has
      // to be caught before the general catch below.
      ZESimpleNotification notification =
        new ServiceFailureNotificationBuilder(e, false, mServiceSwitchProvider.getModuleName()).buildNotification();
      // The log text is built with stack traces included, while the notification built above
      // carries only the failure messages.
      ZELog.core.warn("Unable to start the whole service: " + new ServiceFailureNotificationBuilder(e, true).buildText());
      mNotifier.notify(notification, false);
    }
    catch (Service.ServiceStartException e)
    {
      ZESimpleNotification notification =
        new ServiceFailureNotificationBuilder(e, false, mServiceSwitchProvider.getModuleName()).buildNotification();
      ZELog.core.warn("Cannot start the service: " + new ServiceFailureNotificationBuilder(e, true).buildText());
      mNotifier.notify(notification, false);
    }
    catch(Throwable t)
    {
      // Any other throwable is wrapped so the builder can format it like a normal start failure,
      // and it is logged as critical rather than as a warning.
      Service.ServiceStartException startException = new Service.ServiceStartException(t.getMessage(), t);
      // The builder reads getServiceSwitch() from this exception, so the module switch is passed
      // in before any text is built.
      startException.populate(mServiceSwitchProvider.getModuleSwitch());

      ZELog.core.crit("Cannot start the service: " + new ServiceFailureNotificationBuilder(startException, true).buildText());

      ZESimpleNotification notification =
        new ServiceFailureNotificationBuilder(startException, false, mServiceSwitchProvider.getModuleName()).buildNotification();

      mNotifier.notify(notification, false);
    }
  }
}
