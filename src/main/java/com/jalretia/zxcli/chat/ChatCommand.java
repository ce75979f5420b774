/*
 * Root of the chat command group. exec only prints the help list of subcommands, and
 * getSubCommands builds that list. The list holds the chat commands plus the shared get, set and
 * service commands. The two inner classes and the four anonymous subclasses only supply the module
 * name to generic commands, so each of them acts on ZxChat. The list is rebuilt on every call and
 * sorted before it is returned.
 */
package com.jalretia.zxcli.chat;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.DoRestartService;
import com.jalretia.zxcli.common.DoStartService;
import com.jalretia.zxcli.common.DoStopService;
import com.jalretia.zxcli.common.GetCommand;
import com.jalretia.zxcli.common.GetServices;
import com.jalretia.zxcli.common.SetCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ChatCommand extends ZxChatCommand
{
  public ChatCommand(ZxCommand parent)
  {
    super(parent);
  }

  public int exec(String[] args) throws Exception
  {
    // Any argument that reaches this command is treated as an unknown action: help and the
    // rejected word go to stderr and the result is 1. With no arguments the same help goes to
    // stdout and the result is 0.
    if (args.length > 0)
    {
      System.err.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
      System.err.println("Invalid action \"" + args[0] + "\"");
      return 1;
    }
    System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
    return 0;
  }

  public String getCommandName()
  {
    return "chat";
  }

  public String getDescription()
  {
    return "Commands regarding JalreTia Chat module";
  }

  @Override
  public List<ZxCommand> getSubCommands()
  {
    LinkedList<ZxCommand> commands = new LinkedList<ZxCommand>();
    commands.add(new ChatGetCommand(this));
    commands.add(new ChatSetCommand(this));
    commands.add(new GetAccountStatus(this));
    commands.add(new GetServerStatus(this));
    commands.add(new DeployZimlet(this));
    commands.add(new DoAddBuddies(this));
    commands.add(new DoRemoveBuddies(this));
    commands.add(new DoMakeBuddies(this));
    commands.add(new GetBuddyList(this));
    commands.add(new DoClearChatDatabase(this));
    commands.add(new DoCleanup(this));
    commands.add(new DoImportFromZimbraIM(this));
    // The generic service commands are reused by overriding getModuleName, so start, stop, list
    // and restart all target ZxChat.
    commands.add(new DoStartService(this)
    {
      public String getModuleName()
      {
        return "ZxChat";
      }
    });
    commands.add(new DoStopService(this)
    {
      public String getModuleName()
      {
        return "ZxChat";
      }
    });
    commands.add(new GetServices(this)
    {
      public String getModuleName()
      {
        return "ZxChat";
      }
    });
    commands.add(new DoRestartService(this)
    {
      public String getModuleName()
      {
        return "ZxChat";
      }
    });
    // The list is sorted with CommandNameComparator before it is returned, so the order of the add
    // calls above is not the order returned.
    Collections.sort(commands, new CommandNameComparator());
    return commands;
  }

  /**
   * Binds the generic get command to the ZxChat module; ChatSetCommand below does the same for
   * set.
   */
  class ChatGetCommand extends GetCommand
  {
    public ChatGetCommand(ZxCommand parent)
    {
      super(parent);
    }

    public String getModuleName()
    {
      return "ZxChat";
    }
  }

  class ChatSetCommand extends SetCommand
  {
    public ChatSetCommand(ZxCommand parent)
    {
      super(parent);
    }

    public String getModuleName()
    {
      return "ZxChat";
    }
  }
}
