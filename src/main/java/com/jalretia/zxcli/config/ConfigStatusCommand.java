/*
 * Declares the config "status" subcommand, which its description says reports a component status.
 * It defines only module, name and help text, with no arguments.
 */
package com.jalretia.zxcli.config;

import com.jalretia.zxcli.ZxCommand;

public class ConfigStatusCommand extends ZxCommand {

  public ConfigStatusCommand(ConfigCommand configCommand) {
    super(configCommand);
  }

  @Override
  public String getModuleName() {
    return "ZxConfig";
  }

  @Override
  public String getCommandName() {
    return "status";
  }

  @Override
  public String getDescription() {
    return "Get Hazelcast component status";
  }
}
