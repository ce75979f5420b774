/*
 * Declares the config "info" subcommand. Its only argument is an attribute, passed false as the
 * third argument. It has no verb argument and no usage example of its own.
 */
package com.jalretia.zxcli.config;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class InfoConfigCommand extends ZxCommand {

  public InfoConfigCommand(ConfigCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[] {
      new ZxCLIParameter("attribute", "attribute", false, String.class)
    };
  }

  @Override
  public String getModuleName() {
    return "ZxConfig";
  }

  @Override
  public String getCommandName() {
    return "info";
  }

  @Override
  public String getDescription() {
    return "get attributes info";
  }
}
