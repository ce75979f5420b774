/*
 * Parent command that groups the ZxPowerstore subcommands. getSubCommands builds a fresh list of
 * them, each constructed with this object as parent, and sorts the list by command name. Run on
 * its own, exec prints the subcommand help and succeeds when given no arguments, or prints help
 * plus an error and fails when given any. The name and description switch between an hsm form and
 * a powerstore form depending on the shared PackageVendor instance.
 */
package com.jalretia.zxcli.powerstore;

import com.jalretia.utils.PackageVendor;
import com.jalretia.zxcli.GetAllModuleOperations;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.DoRestartService;
import com.jalretia.zxcli.common.DoStartService;
import com.jalretia.zxcli.common.DoStopService;
import com.jalretia.zxcli.common.GetServices;
import com.jalretia.zxcli.format.ZxGetAllOperationsFormatter;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Commands for managing the Powerstore module.
 */
public class PowerstoreCommand extends ZxCommand {

  /**
   * Holds the shared PackageVendor instance, which is consulted every time the name or description
   * is requested.
   */
  private final PackageVendor mPackageVendor = PackageVendor.sInstance;

  /**
   * Constructor.
   */
  public PowerstoreCommand (ZxCommand parent) {
    super (parent);
  }

  @Override
  public String getModuleName () {
    return "ZxPowerstore";
  }

  @Override
  public int exec (String[] args)
      throws Exception
  {
    // Any argument here is reported as an invalid action. For example, the argument foo sends the
    // help and Invalid action "foo" to standard error and returns 1. With no arguments, the help
    // goes to standard output and the method returns 0.
    if(args.length > 0) {
      System.err.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
      System.err.println("Invalid action \""+args[0]+"\"");
      return 1;
    } else {
      System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
      return 0;
    }
  }

  @Override
  public String getCommandName() {
    // When the vendor check returns true the command is named hsm, otherwise powerstore. The
    // description below follows the same check.
    if (this.mPackageVendor.isZimbraVersion()) {
      return "hsm";
    }
    return "powerstore";
  }

  @Override
  public String getDescription() {
    if (this.mPackageVendor.isZimbraVersion()) {
      return "Commands regarding HSM module";
    }
    return "Commands regarding Powerstore module";
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    // A new list holding new command objects is built on every call.
    LinkedList<ZxCommand> commands = new LinkedList<ZxCommand>();
    commands.add(new PowerstoreGetCommand(this));
    commands.add(new PowerstoreSetCommand(this));
    commands.add(new GetAllVolumes(this));
    commands.add(new GetHsmPolicy(this));
    commands.add(new SetHsmPolicy(this));
    commands.add(new DoAddHsmPolicy(this));
    commands.add(new DoRemoveHsmPolicy(this));
    commands.add(new DoCreateVolume(this));
    commands.add(new DoUpdateVolume(this));
    commands.add(new DoDeleteVolume(this));
    commands.add(new DoMoveBlobs(this));
    commands.add(new DoMoveVolumeBlobs(this));
    commands.add(new DoDeduplicate(this));
    commands.add(new DoCheckBlobs(this));
    commands.add(new DoFixVolumes(this));
    commands.add(new DoRemoveS3OrphanedMailboxes(this));
    commands.add(new DoAddS3StoreCommand(this));
    commands.add(new DoTestS3Connection(this));
    // These anonymous subclasses adapt shared commands from other packages by fixing their module
    // name to ZxPowerstore. This one also supplies a usage example.
    commands.add(new GetAllModuleOperations(this, new ZxGetAllOperationsFormatter())
    {
      @Override
      public String getUsageExample()
      {
        return "zxsuite powerstore getAllOperations\nShows all running and queued operations";
      }

      @Override
      public String getModuleName() {
        return "ZxPowerstore";
      }
    });
    commands.add(new PowerstoreMonitorOperation(this));
    commands.add(new DoStopOperation(this));
    commands.add(new DoStopAllOperations(this));
    commands.add(new GetVolumeStats(this));
    commands.add(new DoStartService(this)
    {
      @Override
      public String getModuleName() {
        return "ZxPowerstore";
      }
    });
    commands.add(new DoStopService(this)
    {
      @Override
      public String getModuleName() {
        return "ZxPowerstore";
      }
    });
    commands.add(new GetServices(this)
    {
      @Override
      public String getModuleName() {
        return "ZxPowerstore";
      }
    });
    commands.add(new DoRestartService(this)
    {
      @Override
      public String getModuleName() {
        return "ZxPowerstore";
      }
    });

    // Sorting makes the returned order depend on CommandNameComparator and not on the order of the
    // add calls, so new commands can be added anywhere above.
    Collections.sort(commands, new ZxCommand.CommandNameComparator());

    return commands;
  }
}
