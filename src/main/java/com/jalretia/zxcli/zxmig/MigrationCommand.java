/*
 * Defines the "migration" command group, which bundles export, external restore, stop, monitor and
 * list-operations sub-commands, all bound to the ZxBackup module. Run without arguments, the group
 * prints its own sub-command help. Any argument that reaches it is rejected as an unknown action.
 * The sub-command list is rebuilt and re-sorted on every call, so each caller gets fresh command
 * objects parented to this instance.
 */
package com.jalretia.zxcli.zxmig;

import com.jalretia.zxcli.GetAllModuleOperations;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.backup.DoExport;
import com.jalretia.zxcli.backup.DoExternalRestore;
import com.jalretia.zxcli.backup.DoStopAllOperations;
import com.jalretia.zxcli.backup.DoStopOperation;
import com.jalretia.zxcli.common.MonitorOperation;
import com.jalretia.zxcli.format.ZxGetAllOperationsFormatter;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Root of the zxmig "migration" commands: the export and import of the ZxBackup module and the
 * operations they start. The server names "zxmig migration monitor <id>" as the monitor command of
 * these operations when it runs under the migration license.
 */
public class MigrationCommand extends ZxCommand
{
  public MigrationCommand(ZxCommand parent)
  {
    super(parent);
  }

  @Override
  public String getModuleName()
  {
    return "ZxBackup";
  }

  @Override
  public int exec(String[] args) throws Exception
  {
    // Any argument reaching the group itself counts as an invalid action. The help goes to stderr
    // and the exit code is 1, while a bare call prints the same help to stdout and returns 0.
    if (args.length > 0)
    {
      System.err.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
      System.err.println("Invalid action \"" + args[0] + "\"");
      return 1;
    }
    System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
    return 0;
  }

  @Override
  public String getCommandName()
  {
    return "migration";
  }

  @Override
  public String getDescription()
  {
    return "Commands regarding the migration: export, import and their operations";
  }

  @Override
  public List<ZxCommand> getSubCommands()
  {
    // A new list and new command objects are made on every call, so callers never share instances.
    LinkedList<ZxCommand> commands = new LinkedList<>();
    commands.add(new DoExport(this));
    commands.add(new DoExternalRestore(this));
    commands.add(new DoStopOperation(this));
    commands.add(new DoStopAllOperations(this));
    // The anonymous subclass pins the generic monitor command to the ZxBackup module, the same
    // name this group reports.
    commands.add(new MonitorOperation(this)
    {
      @Override
      public String getModuleName()
      {
        return "ZxBackup";
      }
    });
    // This override does the same for the operation listing and adds a usage example that shows
    // the full "zxmig migration" invocation.
    commands.add(new GetAllModuleOperations(this, new ZxGetAllOperationsFormatter())
    {
      @Override
      public String getUsageExample()
      {
        return "zxmig migration getAllOperations\n" +
          "Shows all running and queued operations";
      }

      @Override
      public String getModuleName()
      {
        return "ZxBackup";
      }
    });
    // The list is sorted with CommandNameComparator, so the order of the add calls above does not
    // decide the returned order.
    Collections.sort(commands, new CommandNameComparator());
    return commands;
  }
}
