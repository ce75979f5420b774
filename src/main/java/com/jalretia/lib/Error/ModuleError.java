/*
 * Error tied to a module that records the module's name as a detail and builds notification text
 * naming the module, followed by this error's toString output.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.ZEModule;

public class ModuleError extends ZxError
{
  private final ZEModule mModule;

  /**
   * module must not be null, since its name is read here and again in notificationText.
   */
  public ModuleError(ErrorCode code, ZEModule module)
  {
    super(code);
    setDetail("module", module.getModuleName());
    mModule = module;
  }

  @Override
  public String notificationText()
  {
    String msg = "";

    msg += "Exception occured on module: " + mModule.getModuleName() + "\n";
    // The "stack trace" section holds this error's toString result.
    msg += "stack trace:\n" + toString() + "\n\n";

    return msg;
  }

}
