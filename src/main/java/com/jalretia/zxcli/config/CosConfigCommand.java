/*
 * Declares the "cos" subcommand of the config group. It defines its schema and help text, and
 * leaves execution to ZxCommand.
 */
package com.jalretia.zxcli.config;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class CosConfigCommand extends ZxCommand {

  public CosConfigCommand(ConfigCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Same four-argument layout as the account variant, but the cos name is a plain String. It
    // shares the objectName second argument with the domain, server and account variants.
    return new ZxCLIParameter[] {
      new ZxCLIParameter("command", "command", true, String.class).setExample("set|get|empty"),
      new ZxCLIParameter("cosName", "objectName", true, String.class),
      new ZxCLIParameter("attribute", "attribute", false, String.class),
      new ZxCLIParameter("value", "value", false, String.class),
    };
  }

  @Override
  public String getModuleName() {
    return "ZxConfig";
  }

  @Override
  public String getCommandName() {
    return "cos";
  }

  @Override
  public String getDescription() {
    return "cos config";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite config cos get cosName attribute debranded"
        + "\nzxsuite config cos set cosName attribute debranded value true"
        + "\nzxsuite config cos empty cosName attribute debranded";
  }
}
