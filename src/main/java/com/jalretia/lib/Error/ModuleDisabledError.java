/*
 * Signals MODULE_DISABLED and names the module by string in detail 'module'.
 */
package com.jalretia.lib.Error;

public class ModuleDisabledError extends ZxError
{
  public ModuleDisabledError(String module)
  {
    super(ErrorCode.MODULE_DISABLED);
    setDetail("module", module);
  }
}
