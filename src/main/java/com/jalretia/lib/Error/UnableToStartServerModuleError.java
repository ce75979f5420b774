/*
 * Wraps the ZxError from a module whose server part failed to start in a module error with ERROR
 * severity.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.ZEModule;
import com.jalretia.lib.log.SeverityLevel;

public class UnableToStartServerModuleError extends ModuleError
{
  public UnableToStartServerModuleError(ZEModule module, ZxError e)
  {
    super(ErrorCode.UNABLE_TO_START_SERVER_MODULE, module);

    setSeverity(SeverityLevel.ERROR);

    // The original error becomes the cause, so its trace stays reachable through getCause.
    initCause(e);
  }
}
