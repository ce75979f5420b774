/*
 * Typed accessors over the admin module's properties. Each getter looks up a property by its key
 * constant and converts the stored string. AdminPropertyPopulator registers these keys with their
 * defaults and types.
 */
package com.jalretia.admin.properties;

import com.google.inject.Singleton;
import com.jalretia.lib.ModuleProperties;

@Singleton
public class AdminProperties extends ModuleProperties
{
  /**
   * These strings are the stored property names, so changing one stops it from matching values
   * already saved under the old name.
   */
  static public final String KEY_MODULE_ENABLED_AT_STARTUP = "ZxAdmin_ModuleEnabledAtStartup";
  static public final String KEY_ADMIN_LOG_ENABLED = "ZxAdmin_AdminLogEnabled";
  static public final String KEY_ADMIN_LOG_PATH = "ZxAdmin_AdminLogPath";
  static public final String KEY_MAX_LOG_RESULTS = "ZxAdmin_MaxAdminLogLines";
  static public final String KEY_MAX_LOG_LINES_READABLE = "ZxAdmin_MaxReadableLogsFromFile";
  static public final String KEY_VIEW_MAIL_ENABLED = "ZxAdmin_ViewMailEnabled";
  static public final String KEY_SEND_REPORTS_TO_DELEGATED_ENABLED = "ZxAdmin_SendReportsToDelegated";

  public String getAdminLogPath()
  {
    // Returns the path as stored, which may end with a separator, as the registered default does.
    return get(KEY_ADMIN_LOG_PATH).get();
  }

  public boolean isViewMailEnabled()
  {
    return get(KEY_VIEW_MAIL_ENABLED).getBoolean();
  }

  public boolean isModuleEnabledOnStartup()
  {
    return get(KEY_MODULE_ENABLED_AT_STARTUP).getBoolean();
  }

  public int getMaxLogResults()
  {
    // Converts the stored string on each call, and both number getters share this pattern.
    return get(KEY_MAX_LOG_RESULTS).getInteger();
  }

  public int getMaxLogLinesReadable()
  {
    return get(KEY_MAX_LOG_LINES_READABLE).getInteger();
  }

  public boolean isAdminLogEnabled()
  {
    return get(KEY_ADMIN_LOG_ENABLED).getBoolean();
  }

  public boolean isSendReportsToDelegatedEnabled()
  {
    return get(KEY_SEND_REPORTS_TO_DELEGATED_ENABLED).getBoolean();
  }
}
