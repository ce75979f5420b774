/*
 * Declares the config "clean" subcommand with its module, name and help text only, and no argument
 * schema or exec of its own.
 */
package com.jalretia.zxcli.config;

import com.jalretia.zxcli.ZxCommand;

public class CleanConfigCommand extends ZxCommand {

  public CleanConfigCommand(ConfigCommand configCommand) {
    super(configCommand);
  }

  @Override
  public String getModuleName() {
    return "ZxConfig";
  }

  @Override
  public String getCommandName() {
    return "clean";
  }

  @Override
  public String getDescription() {
    return "remove expired attributes";
  }
}
