/*
 * Declares a hidden core command for acceptance tests. It takes a jar path, plus optional package
 * and class names under false third arguments, and inherits execution from ZxCoreCommand.
 */
package com.jalretia.zxcli.core;

import com.jalretia.zxcli.ZxCLIParameter;

public class DoExecAcceptanceTests extends ZxCoreCommand {

  public DoExecAcceptanceTests(CoreCommand coreCommand) {
    super(coreCommand);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // jar_path passes true as the third argument, while package_name and class_name pass false.
    return new ZxCLIParameter[] {
      new ZxCLIParameter("jar_path", "jarPath", true, String.class),
      new ZxCLIParameter("package_name", "packageName", false, String.class),
      new ZxCLIParameter("class_name", "className", false, String.class)
    };
  }

  @Override
  public String getCommandName() {
    return "doExecAcceptanceTests";
  }

  @Override
  public String getDescription() {
    return "Execute acceptance test on running zimbra";
  }

  @Override
  public boolean isHidden() {
    return true;
  }
}
