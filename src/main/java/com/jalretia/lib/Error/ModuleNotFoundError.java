/*
 * InvalidPAPIRequest error for MODULE_NOT_FOUND that carries free-form text in detail 'details'.
 */
package com.jalretia.lib.Error;

public class ModuleNotFoundError extends InvalidPAPIRequest
{
  public ModuleNotFoundError(String details)
  {
    super(ErrorCode.MODULE_NOT_FOUND);
    setDetail("details", details);
  }
}
