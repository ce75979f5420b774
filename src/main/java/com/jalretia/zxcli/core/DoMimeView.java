/*
 * Declares the hidden core doMimeView command. Its single mime argument is a String passed true as
 * the third argument, and execution comes from ZxCoreCommand.
 */
package com.jalretia.zxcli.core;

import com.jalretia.zxcli.ZxCLIParameter;

public class DoMimeView extends ZxCoreCommand {

  public DoMimeView(CoreCommand coreCommand) {
    super(coreCommand);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[]{
      new ZxCLIParameter("mime", "mime", true, String.class),
    };
  }

  @Override
  public String getCommandName() {
    return "doMimeView";
  }

  @Override
  public String getDescription() {
    return "View mime details";
  }

  @Override
  public boolean isHidden() {
    return true;
  }
}
