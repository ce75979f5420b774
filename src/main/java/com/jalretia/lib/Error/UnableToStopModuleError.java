/*
 * Wraps the ZxError from a module that failed to stop, raising severity to CRITICAL and keeping
 * the original as cause.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.ZEModule;
import com.jalretia.lib.log.SeverityLevel;

public class UnableToStopModuleError extends ModuleError
{
  public UnableToStopModuleError(ZEModule module, ZxError e)
  {
    super(ErrorCode.UNABLE_TO_STOP_MODULE, module);

    setSeverity(SeverityLevel.CRITICAL);

    initCause(e);
  }
}
