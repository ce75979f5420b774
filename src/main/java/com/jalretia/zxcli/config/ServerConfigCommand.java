/*
 * Declares the "server" subcommand of the config group. It defines only its schema, module and
 * usage lines, leaving execution to ZxCommand.
 */
package com.jalretia.zxcli.config;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class ServerConfigCommand extends ZxCommand {

  public ServerConfigCommand(ConfigCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The server name is a plain String under the shared objectName second argument. Verb and
    // server pass true as the third argument, and attribute and value pass false.
    return new ZxCLIParameter[] {
      new ZxCLIParameter("command", "command", true, String.class).setExample("set|get|empty"),
      new ZxCLIParameter("serverName", "objectName", true, String.class),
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
    return "server";
  }

  @Override
  public String getDescription() {
    return "server config";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite config server get serverName attribute debranded"
        + "\nzxsuite config server set serverName attribute debranded value true"
        + "\nzxsuite config server empty serverName attribute debranded";
  }
}
