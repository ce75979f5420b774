/*
 * Groups the update-related commands under "update". Run with no arguments, it prints help for its
 * subcommands to stdout and returns 0. Any argument is reported as an invalid action, with the
 * help printed to stderr, and it returns 1. getSubCommands builds a new list on every call. The
 * list includes generic service start, stop and list commands, retargeted to ZxUpdate by anonymous
 * subclasses, and it is sorted before being returned.
 */
package com.jalretia.zxcli.update;

import com.jalretia.utils.PackageVendor;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.DoStartService;
import com.jalretia.zxcli.common.DoStopService;
import com.jalretia.zxcli.common.GetServices;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class UpdateCommand extends ZxCommand
{
    private final PackageVendor mPackageVendor = PackageVendor.sInstance;

    public UpdateCommand(ZxCommand parent)
    {
        super(parent);
    }

    @Override
    public String getModuleName()
    {
        return "ZxUpdate";
    }

    @Override
    public int exec(String[] args) throws Exception
    {
        int rc = 0;
        // For example, "update foo" reaching this method prints the help and then Invalid action
        // "foo", both on stderr, and returns 1. Only the first argument is named in the message.
        if (args.length > 0)
        {
            System.err.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
            System.err.println("Invalid action \"" + args[0] + "\"");
            rc = 1;
        }
        else
        {
            System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
        }

        return rc;
    }

    @Override
    public String getCommandName()
    {
        return "update";
    }

    @Override
    public String getDescription()
    {
        return "Commands regarding " + mPackageVendor.getCommercialName() + " update";
    }

    @Override
    public List<ZxCommand> getSubCommands()
    {
        // A fresh list with fresh command objects is built on each call, each constructed with
        // this command as its parent.
        LinkedList<ZxCommand> commands = new LinkedList<>();
        commands.add(new UpdateInfoCommand(this));
        commands.add(new DoDownloadUpdateCommand(this));
        commands.add(new DoStartUpdateCommand(this));
        commands.add(new DoEnableUpdateCommand(this));
        commands.add(new DoCheckUpdate(this));
        // These anonymous subclasses override only getModuleName, so the shared service commands
        // keep their own behaviour but address the ZxUpdate module.
        commands.add(new DoStartService(this){
            @Override
            public String getModuleName()
            {
                return "ZxUpdate";
            }
        });
        commands.add(new DoStopService(this){
            @Override
            public String getModuleName()
            {
                return "ZxUpdate";
            }
        });
        commands.add(new GetServices(this){
            @Override
            public String getModuleName()
            {
                return "ZxUpdate";
            }
        });
        commands.add(new DoRebootJalretia(this));
        commands.add(new DoReloadJalretia(this));
        commands.add(new DoShutdownJalretia(this));

        // Collections.sort reorders the LinkedList in place. The order returned is therefore the
        // one CommandNameComparator imposes, not the insertion order above.
        Collections.sort(commands, new CommandNameComparator());
        return commands;
    }

}
