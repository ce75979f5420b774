/*
 * Top-level command of the ZxMig CLI. It has no parent and marks itself as ZxMig, and the
 * ZxCommand constructor copies that flag into every child it builds. Its children are the help,
 * core and migration commands. Run with no arguments, it prints its usage text and then the
 * subcommand help; any argument that reaches it is reported as an invalid module.
 */
package com.jalretia.zxcli;

import com.jalretia.zxcli.core.CoreCommand;
import com.jalretia.zxcli.help.HelpCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;
import com.jalretia.zxcli.zxmig.MigrationCommand;

import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("unchecked")
class ZxMigRootCommand extends ZxCommand
{
    public ZxMigRootCommand()
    {
        super(null);
        // The flag must be set before getSubCommands runs, because a child copies mIsZxMig from
        // its parent only once, when it is constructed.
        this.setZxMig(true);
    }

    @Override
    public String getModuleName()
    {
        // This root never sends a request of its own because exec is overridden, so this module
        // name is not placed in any request built here.
        return "";
    }

    @Override
    public int exec(final String[] args) throws Exception
    {
        // An argument that reaches this exec is treated as a module this root does not handle: for
        // example, "zxmig foo" prints Invalid module "foo" to standard error and returns 1.
        if (args.length > 0)
        {
            System.err.println("Invalid module \"" + args[0] + "\"");
            return 1;
        }
        else
        {
            System.out.println(getDescription());
            System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
        }
        return 0;
    }

    @Override
    public String getCommandName()
    {
        return "zxmig";
    }

    public String getSyntax()
    {
        return "zxmig";
    }

    @Override
    public List<ZxCommand> getSubCommands()
    {
        // New child instances are made on every call, so each one copies the root's host, JSON,
        // progress and width settings as they stand at that moment.
        LinkedList<ZxCommand> commands = new LinkedList<>();
        commands.add(new HelpCommand(this));
        commands.add(new CoreCommand(this));
        commands.add(new MigrationCommand(this));
        return commands;
    }

    @Override
    public String getDescription()
    {
        return "This is the JalreTia ZxMig CLI.\n" +
                "Basic Usage:\n\n" +
                "zxmig [--host] [--json] {module} {action} [options]\n\n" +
                "Options (for zxsuite - see each command's single help for command options):\n" +
                "    --host [hostname|ip] - Specify a target host for the command. Leave blank for localhost.\n" +
                "                           Use all_servers to broadcast the command to all Zimbra servers (with ZxSuite installed.)\n" +
                "    --json               - The output of the command will be presented in JSON format. Good for scripting.\n" +
                "    --progress           - Prints the operation's feedback directly to STDOUT. Press Ctrl+C to interrupt the output. The operation itself won't be interrupted.\n\n";
    }
}
