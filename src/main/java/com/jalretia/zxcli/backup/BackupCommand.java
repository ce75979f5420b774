/*
 * Acts as the backup command group. With no arguments it prints help for its subcommands to
 * standard output and returns 0. getSubCommands builds a new list of every backup subcommand on
 * each call, gives each one this command as its parent, and sorts the list with
 * CommandNameComparator before returning it. Several shared commands are wrapped in anonymous
 * subclasses that override getModuleName, so they act on ZxBackup.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.op.ModuleName;
import com.jalretia.zxcli.GetAllModuleOperations;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.DoRestartService;
import com.jalretia.zxcli.common.DoStartService;
import com.jalretia.zxcli.common.DoStopService;
import com.jalretia.zxcli.common.GetServices;
import com.jalretia.zxcli.format.ZxDoItemSearchFormatter;
import com.jalretia.zxcli.format.ZxGetAllOperationsFormatter;
import com.jalretia.zxcli.format.ZxGetBackupInfoFormatter;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class BackupCommand extends ZxCommand {

  public BackupCommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getModuleName() {
    return "ZxBackup";
  }

  @Override
  public int exec(String[] args) throws Exception {
    // Any argument reaching this method counts as an invalid action. For example, the argument
    // "foo" prints the help and then Invalid action "foo" to standard error, and the method
    // returns 1.
    if (args.length>0) {
      System.err.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
      System.err.println("Invalid action \""+args[0]+"\"");
      return 1;
    }

    System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
    return 0;
  }


  @Override
  public String getCommandName() {
    return "backup";
  }

  @Override
  public String getDescription() {
    return "Commands regarding " + ModuleName.BACKUP.getCommercialName() + " module";
  }


  @Override
  public List<ZxCommand> getSubCommands() {
    // A new LinkedList and new command instances are created on every call, so no list is shared
    // between callers.
    LinkedList<ZxCommand> commands = new LinkedList<>();

    commands.add(new BackupGetCommand(this));
    commands.add(new BackupSetCommand(this));
    commands.add(new DoSmartScanBackup(this));
    commands.add(new DoAccountScan(this));
    commands.add(new DoExport(this));
    commands.add(new DoPurge(this));
    commands.add(new DoRestoreOnNewAccount(this));
    commands.add(new DoEnableDisableCOS(this));
    commands.add(new DoUndelete(this));
    // These two commands are given their own formatters instead of the default one.
    commands.add(new DoItemSearch(this, new ZxDoItemSearchFormatter()));
    commands.add(new DoItemRestore(this));
    commands.add(new DoExternalRestore(this));
    commands.add(new DoStopOperation(this));
    commands.add(new DoStopAllOperations(this));
    commands.add(new DoCheckShares(this));
    commands.add(new DoFixShares(this));
    commands.add(new DoFixOrphans(this));
    commands.add(new DoFixMigration(this));
    commands.add(new DoCoherencyCheck(this));
    commands.add(new DoFixLotusContactsImport(this));
    commands.add(new DoRestoreBlobs(this));
    commands.add(new GetAccountInfo(this));
    commands.add(new GetBackupInfo(this, new ZxGetBackupInfoFormatter()));
    commands.add(new GetMap(this));
    commands.add(new GetItem(this));
    commands.add(new GetAvailableAccounts(this));
    commands.add(new GetAvailableDomains(this));
    commands.add(new GetServerConfig(this));
    commands.add(new GetCOSBackupStatus(this));
    commands.add(new DoBackupServerCustomizations(this));
    commands.add(new DoFullScan(this));
    commands.add(new DoFixAppointmentsCommand(this));
    // The anonymous subclass keeps the generic operations listing but reports ZxBackup as its
    // module and adds a backup-specific usage example.
    commands.add(new GetAllModuleOperations(this, new ZxGetAllOperationsFormatter()) {
      @Override
      public String getUsageExample() {
        return "zxsuite backup getAllOperations\n" +
          "Shows all running and queued operations";
      }

      @Override
      public String getModuleName() {
        return "ZxBackup";
      }
    });
    commands.add(new BackupMonitorOperation(this));
    // The service commands below are reused unchanged, except that each overrides getModuleName to
    // return ZxBackup.
    commands.add(new DoStartService(this) {
      @Override
      public String getModuleName() {
        return "ZxBackup";
      }
    });
    commands.add(new DoStopService(this) {
      @Override
      public String getModuleName() {
        return "ZxBackup";
      }
    });
    commands.add(new GetServices(this) {
      @Override
      public String getModuleName() {
        return "ZxBackup";
      }
    });
    commands.add(new DoRestartService(this) {
      @Override
      public String getModuleName() {
        return "ZxBackup";
      }
    });

    // Sorting means the returned order comes from CommandNameComparator, not from the order of the
    // add calls above.
    Collections.sort(commands, new CommandNameComparator());
    return commands;
  }
}
