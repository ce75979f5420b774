/*
 * Typed read access to the mobile module's configuration, keyed by the same constants
 * MobilePropertyPopulator uses to register each property with its default. Each getter fetches the
 * Property by key through the inherited get and converts its stored string, to boolean, int or
 * long, or parsed into an EasVersion for the two version limits. Guice holds one shared instance.
 */
package com.jalretia.mobile.properties;

import com.google.inject.Singleton;
import com.jalretia.lib.ModuleProperties;
import com.jalretia.mobile.easfilter.EasVersion;

@Singleton
public class MobileProperties extends ModuleProperties
{
  public final static String KEY_USE_INSTANT_NOTIFICATION = "ZxMobile_UseInstantNotifications";
  public final static String KEY_NOT_LATENCY = "ZxMobile_NotificationsLatency";
  public final static String KEY_MAX_PING_HEARTBEAT = "ZxMobile_MaxPingHeartbeat";
  public final static String KEY_WINDOW_SIZE_LIMIT = "ZxMobile_WindowSizeLimit";
  public final static String KEY_FILTER_DAYS_LIMIT = "ZxMobile_FilterDaysLimit";
  public final static String KEY_MODULE_ENABLED_AT_STARTUP = "ZxMobile_ModuleEnabledAtStartup";
  public final static String KEY_TESTING_ENABLED = "ZxMobile_TestingEnabled";
  public final static String KEY_IMAP_DELETED_FILTER = "ZxMobile_ImapDeletedFilterEnabled";

  public final static String KEY_MAX_GLOBAL_VERSION = "ZxMobile_MaxGlobalVersion";
  public final static String KEY_DEVICE_MANAGEMENT_ENABLED = "ZxMobile_DeviceManagementEnabled";
  public final static String KEY_MAX_SAMSUNG_VERSION = "ZxMobile_MaxSamsungVersion";

  public boolean isModuleEnabledOnStartup()
  {
    return get(KEY_MODULE_ENABLED_AT_STARTUP).getBoolean();
  }

  /**
   * A stored 0 is replaced by 75, the default the populator registers; any other value, larger
   * ones included, is returned as stored, so a stored 200 comes back as 200.
   */
  public int getWindowSizeLimit()
  {
    int result = get(KEY_WINDOW_SIZE_LIMIT).getInteger();
    if(result == 0)
    {
      result = 75;
    }
    return result;
  }

  /**
   * Seconds, per the populator's description, where 0 means the client picks the duration; the
   * value is passed through unchanged.
   */
  public long getMaxPingHeartbeat()
  {
    return get(KEY_MAX_PING_HEARTBEAT).getLong();
  }

  /**
   * Parses the stored string on every call; values set through the registered Property go through
   * EasVersionValidator before they are stored.
   */
  public EasVersion getMaxSamsungVersion()
  {
    final String stringVersion = get(KEY_MAX_SAMSUNG_VERSION).get();
    return new EasVersion(stringVersion);
  }

  public EasVersion getMaxGlobalVersion()
  {
    final String stringVersion = get(KEY_MAX_GLOBAL_VERSION).get();
    return new EasVersion(stringVersion);
  }

  /**
   * Reads the device management key; provisioning and device management share this single flag.
   */
  public boolean isProvisioningEnabled()
  {
    return get(KEY_DEVICE_MANAGEMENT_ENABLED).getBoolean();
  }

  public boolean isTestingEnabled()
  {
    return get(KEY_TESTING_ENABLED).getBoolean();
  }

  public boolean isImapDeleletedFilterEnabled()
  {
    return get(KEY_IMAP_DELETED_FILTER).getBoolean();
  }

  public boolean isInstantNotification()
  {
    return get(KEY_USE_INSTANT_NOTIFICATION).getBoolean();
  }

  public long getNotificationLatency()
  {
    return get(KEY_NOT_LATENCY).getLong();
  }

}
