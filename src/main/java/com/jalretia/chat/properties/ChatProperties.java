/*
 * Holds the chat module's property keys and limits, and reads boolean settings by key through the
 * inherited get lookup; each reader returns the property's value as a boolean.
 */
package com.jalretia.chat.properties;

import com.google.inject.Singleton;
import com.jalretia.lib.ModuleProperties;

@Singleton
public class ChatProperties extends ModuleProperties
{
  public static final String KEY_MODULE_ENABLED_AT_STARTUP = "ZxChat_ModuleEnabledAtStartup";
  public static final String KEY_LOG_ENABLED = "ZxChat_LogEnabled";
  public static final String KEY_INTERVAL_SAVE_UNDELIVERED = "ZxChat_IntervalSaveUndelivered";
  public static final String KEY_MAX_DL_BUDDIES = "ZxChat_MaxDLBuddies";
  public static final String KEY_USE_LEGACY_SSL_PORT = "ZxChat_UseLegacySSLPort";
  public static final String KEY_ALLOW_UNENCRYPTED_PASSWORD = "ZxChat_AllowUnencryptedPassword";
  public static final String KEY_SILENT_ERROR_REPORTING = "ZxChat_SilentErrorReporting";

  /**
   * MIN and MAX bound the value MessageSaveUndeliveredListener accepts for the save-undelivered
   * interval; values outside the range are clamped to them.
   */
  public static final int MIN_INTERVAL_MINUTES = 1;
  /**
   * 12 * 60 * 60 evaluates to 43200.
   */
  public static final int MAX_INTERVAL_MINUTES = 12 * 60 * 60;

  /**
   * 16 * 1024 is 16384.
   */
  public static final int MAX_MESSAGE_SIZE = 16 * 1024; /* 16 Kb */

  /**
   * Reads the key that ChatPropertyPopulator attaches ChatDebugLogListener to, and that
   * ChatDebugLogEnabledCondition also checks.
   */
  public boolean isAdditionalLogEnabled()
  {
    return get(KEY_LOG_ENABLED).getBoolean();
  }

  public boolean useLegacySSLPort()
  {
    return get(KEY_USE_LEGACY_SSL_PORT).getBoolean();
  }

  public boolean isModuleEnabledOnStartup()
  {
    return get(KEY_MODULE_ENABLED_AT_STARTUP).getBoolean();
  }

  public boolean allowUnencryptedPassword()
  {
    return get(KEY_ALLOW_UNENCRYPTED_PASSWORD).getBoolean();
  }

  public boolean isSilentErrorReportingEnabled()
  {
    return get(KEY_SILENT_ERROR_REPORTING).getBoolean();
  }
}
