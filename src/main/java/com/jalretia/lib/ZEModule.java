/*
 * Lifecycle contract for a module: start in server or console mode, stop, react to licence changes
 * and report whether it is enabled in Mig mode.
 */
package com.jalretia.lib;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.log.ZELogger;

import org.jetbrains.annotations.NotNull;

public interface ZEModule extends ZEPublicAPI, ZELogger
{
  void startServerMode() throws ZxError;
  void startConsoleMode() throws ZxError;
  void stop() throws ZxError;

  /**
   * Returns the name of the module.
   */
  @Override
  @NotNull
  String getModuleName();

  void licenseChanged();

  boolean isEnabledOnMigMode();
}
