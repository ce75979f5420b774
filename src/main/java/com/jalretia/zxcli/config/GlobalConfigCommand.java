/*
 * Declares the "global" config subcommand, whose schema and help text are all it defines. Unlike
 * the account, cos, domain and server variants, it has no objectName argument.
 */
package com.jalretia.zxcli.config;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class GlobalConfigCommand extends ZxCommand {

  public GlobalConfigCommand(ConfigCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[] {
      new ZxCLIParameter("command", "command", true, String.class).setExample("set|get|empty"),
      new ZxCLIParameter("attribute", "attribute", false, String.class),
      new ZxCLIParameter("value", "value", false, String.class)
    };
  }

  @Override
  public String getModuleName() {
    return "ZxConfig";
  }

  @Override
  public String getCommandName() {
    return "global";
  }

  @Override
  public String getDescription() {
    return "global config";
  }

  @Override
  public String getUsageExample() {
    // With no object argument, the attribute follows the verb directly, so "get attribute
    // debranded" is a complete call.
    return "zxsuite config global get attribute debranded"
        + "\nzxsuite config global set attribute debranded value true"
        + "\nzxsuite config global empty attribute debranded";
  }
}
