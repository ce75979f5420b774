/*
 * Top command of the CLI tree, with no parent and an empty module name. ZxCLI matches sub-command
 * names against getSubCommands. When nothing matches at this level, exec here receives the
 * leftover arguments. The vendor check on the shared PackageVendor instance drops the chat command
 * from the list and also picks the first line of the description.
 */
package com.jalretia.zxcli;

import com.jalretia.utils.PackageVendor;
import com.jalretia.zxcli.admin.AdminCommand;
import com.jalretia.zxcli.backup.BackupCommand;
import com.jalretia.zxcli.chat.ChatCommand;
import com.jalretia.zxcli.config.ConfigCommand;
import com.jalretia.zxcli.core.CoreCommand;
import com.jalretia.zxcli.help.HelpCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;
import com.jalretia.zxcli.mobile.MobileCommand;
import com.jalretia.zxcli.powerstore.PowerstoreCommand;
import com.jalretia.zxcli.update.UpdateCommand;

import java.util.LinkedList;
import java.util.List;

public class SuiteRootCommand extends ZxCommand {
  private final PackageVendor mPackageVendor = PackageVendor.sInstance;

  public SuiteRootCommand() {
    super(null);
  }

  @Override
  public String getModuleName() {
    return "";
  }

  /**
   * Any leftover argument means its first word matched no module name during dispatch, so it is
   * reported and status 1 becomes the process exit code. With no arguments the sub-command help is
   * printed instead.
   */
  @Override
  public int exec(String[] args) throws Exception {
    if (args.length > 0) {
      System.err.println("Invalid module \"" + args[0] + "\"");
      return 1;
    }
    System.out.println((new ZxDefaultHelpGenerator(this)).getSubCommandsHelp());
    return 0;
  }

  @Override
  public String getCommandName() {
    return "zxsuite";
  }

  public String getSyntax() {
    return "zxsuite";
  }

  @Override
  public String getUsageExample() {
    return "";
  }

  /**
   * A fresh list is built on each call. Dispatch in ZxCLI walks it in this order and takes the
   * first case-insensitive name match.
   */
  @Override
  public List<ZxCommand> getSubCommands() {
    LinkedList<ZxCommand> commands = new LinkedList<>();

    commands.add(new HelpCommand(this));
    commands.add(new CoreCommand(this));
    commands.add(new BackupCommand(this));
    if (!mPackageVendor.isZimbraVersion()) {
      commands.add(new ChatCommand(this));
    }
    commands.add(new MobileCommand(this));
    commands.add(new PowerstoreCommand(this));
    commands.add(new AdminCommand(this));
    commands.add(new ConfigCommand(this));
    commands.add(new UpdateCommand(this));
    return commands;
  }

  /**
   * The switches described here are the ones ZxCLI strips from the front of the arguments before
   * dispatching to a module.
   */
  @Override
  public String getDescription() {
    String name;
    if (mPackageVendor.isZimbraVersion()) {
      name = "This is the Zimbra Suite Plus CLI.\n";
    } else {
      name = "This is the JalreTia Suite CLI.\n";
    }
    return (name
      + "Basic Usage:\n\n"
      + "zxsuite [--host] [--json] {module} {action} [options]\n\n"
      + "Options (for zxsuite - see each command's single help for command options):\n"
      + "    --host [hostname|ip] - Specify a target host for the command. Leave blank for localhost.\n"
      + "                           Use all_servers to broadcast the command to all Zimbra servers (with ZxSuite installed.)\n"
      + "    --json               - The output of the command will be presented in JSON format. Good for scripting.\n"
      + "    --progress           - Prints the operation's feedback directly to STDOUT. Press Ctrl+C to interrupt the output. The operation itself won't be interrupted.\n"
      + "\n");
  }

}
