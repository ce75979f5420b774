/*
 * Signals MODULE_NOT_RUNNING and names the module by string in detail 'module'.
 */
package com.jalretia.lib.Error;

public class ModuleNotRunning extends ZxError
{
  public ModuleNotRunning(String module)
  {
    super(ErrorCode.MODULE_NOT_RUNNING);
    setDetail("module", module);
  }
}
