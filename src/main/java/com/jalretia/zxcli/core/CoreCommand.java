/*
 * Builds the core command group and serves as its entry point. Run with no arguments, it prints
 * help for its subcommands. getSubCommands assembles the list on each call. License-related
 * commands are included only when isZxMig() returns false, and the shared service commands are
 * bound to ZxCore through inline subclasses. The finished list is sorted, so its order does not
 * follow the add calls.
 */
package com.jalretia.zxcli.core;

import com.jalretia.utils.PackageVendor;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.DoRestartService;
import com.jalretia.zxcli.common.DoStartService;
import com.jalretia.zxcli.common.DoStopService;
import com.jalretia.zxcli.common.GetServices;
import com.jalretia.zxcli.format.ZxGetAllOperationsFormatter;
import com.jalretia.zxcli.format.ZxGetLicenseInfoFormatter;
import com.jalretia.zxcli.format.ZxGetUpdateInfoFormatter;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class CoreCommand extends ZxCommand {

  /**
   * Holds PackageVendor.sInstance, read when the command is constructed. getDescription uses it
   * for the commercial name.
   */
  private final PackageVendor mPackageVendor = PackageVendor.sInstance;

  public CoreCommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getModuleName() {
    return "ZxCore";
  }

  @Override
  public int exec(String[] args) throws Exception {
    if (args.length > 0) {
      System.err.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
      System.err.println("Invalid action \"" + args[0] + "\"");
      return 1;
    }
    System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
    return 0;
  }

  @Override
  public String getCommandName() {
    return "core";
  }

  @Override
  public String getDescription() {
    return String.format("Commands regarding %s Core package", mPackageVendor.getCommercialName());
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    final LinkedList<ZxCommand> commands = new LinkedList<>();
    commands.add(new HazelcastCommand(this));
    commands.add(new GetVersion(this));
    commands.add(new CoreGetCommand(this));
    commands.add(new CoreSetCommand(this));
    commands.add(new DoExecAcceptanceTests(this));


    // When isZxMig() is true, the five license commands (info, upload, remove, checks and renewal)
    // are left out of the list entirely.
    if (!isZxMig()) {
      commands.add(new GetLicenseInfo(this, new ZxGetLicenseInfoFormatter()));
      commands.add(new DoUploadLicense(this));
      commands.add(new DoRemoveLicense(this));
      commands.add(new DoLicenseChecks(this));
      commands.add(new DoISPRenewal(this));
    }

    commands.add(new GetUpdateInfo(this, new ZxGetUpdateInfoFormatter()));
    commands.add(new GetAccountStats(this));
    commands.add(new GetNotification(this));
    commands.add(new GetAllOperations(this, new ZxGetAllOperationsFormatter()));
    commands.add(new DoDeleteAllDelegatedRights(this));
    commands.add(new DoStartShell(this));
    commands.add(new DoStopShell(this));
    commands.add(new DoExecuteScript(this));

    // Inline subclasses reuse the shared service commands with getModuleName fixed to ZxCore.
    commands.add(new DoStartService(this) {
      @Override
      public String getModuleName() {
        return "ZxCore";
      }
    });

    commands.add(new DoStopService(this) {
      @Override
      public String getModuleName() {
        return "ZxCore";
      }
    });

    commands.add(new GetServices(this) {
      @Override
      public String getModuleName() {
        return "ZxCore";
      }
    });

    commands.add(new DoRestartService(this) {
      @Override
      public String getModuleName() {
        return "ZxCore";
      }
    });

    commands.add(new GetOperationLog(this));
    commands.add(new GetUnfinishedOperationLog(this));
    commands.add(new DoDeployClientZimletCommand(this));
    commands.add(new GetClassLoaderStatusCommand(this));
    commands.add(new DoMimeView(this));

    // Sorting with CommandNameComparator sets the returned order, so a new add call can go
    // anywhere above without changing where its command lands.
    Collections.sort(commands, new ZxCommand.CommandNameComparator());
    return commands;
  }

}
