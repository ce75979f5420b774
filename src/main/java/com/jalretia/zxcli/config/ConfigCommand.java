/*
 * Builds the config command group. It lists the per-scope config subcommands plus the shared
 * service start, stop, list and restart commands. When run directly it only prints help for those
 * subcommands. Each getSubCommands call creates fresh instances with this object as parent, and
 * the list is returned unsorted, in the order of the add calls.
 */
package com.jalretia.zxcli.config;

import com.jalretia.op.ModuleName;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.DoRestartService;
import com.jalretia.zxcli.common.DoStartService;
import com.jalretia.zxcli.common.DoStopService;
import com.jalretia.zxcli.common.GetServices;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.LinkedList;
import java.util.List;

public class ConfigCommand extends ZxCommand {

  public static final String NAME = "config";

  public ConfigCommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getModuleName() {
    return "config";
  }

  @Override
  public String getCommandName() {
    return "config";
  }

  @Override
  public String getDescription() {
    // The vendor's commercial name is looked up on each call rather than fixed in the text.
    return String.format("Commands regarding %s Config", mPackageVendor.getCommercialName());
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    final LinkedList<ZxCommand> commands = new LinkedList<>();
    commands.add(new AccountConfigCommand(this));
    commands.add(new CosConfigCommand(this));
    commands.add(new DomainConfigCommand(this));
    commands.add(new ServerConfigCommand(this));
    commands.add(new GlobalConfigCommand(this));
    commands.add(new InfoConfigCommand(this));
    commands.add(new ConfigStatusCommand(this));
    commands.add(new CleanConfigCommand(this));

    // The shared service commands are subclassed inline only to set getModuleName to
    // ModuleName.CONFIG, so their common logic is pointed at this module.
    commands.add(new DoStartService(this) {
      @Override
      public String getModuleName() {
        return ModuleName.CONFIG.toString();
      }
    });

    commands.add(new DoStopService(this) {
      @Override
      public String getModuleName() {
        return ModuleName.CONFIG.toString();
      }
    });

    commands.add(new GetServices(this) {
      @Override
      public String getModuleName() {
        return ModuleName.CONFIG.toString();
      }
    });

    commands.add(new DoRestartService(this) {
      @Override
      public String getModuleName() {
        return ModuleName.CONFIG.toString();
      }
    });

    return commands;
  }

  @Override
  public int exec(String[] args) {
    if (args.length > 0) {
      System.err.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
      System.err.println("Invalid action \"" + args[0] + "\"");
      return 1;
    }
    System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
    return 0;
  }
}
