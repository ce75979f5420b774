/*
 * Groups the ZxAdmin module's actions under the "admin" command and sends no request itself.
 * getSubCommands builds new child commands, each with this command as parent, so they inherit its
 * host, output flags and width. It returns them sorted by command name. Several children reuse
 * shared common commands through anonymous or inner subclasses whose only change is to report
 * ZxAdmin as their module name. exec only prints help: to standard output when there are no
 * arguments, or to standard error with an error line and exit code 1 otherwise.
 */
package com.jalretia.zxcli.admin;

import com.jalretia.op.ModuleName;
import com.jalretia.zxcli.GetAllModuleOperations;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.DoRestartService;
import com.jalretia.zxcli.common.DoStartService;
import com.jalretia.zxcli.common.DoStopService;
import com.jalretia.zxcli.common.GetCommand;
import com.jalretia.zxcli.common.GetServices;
import com.jalretia.zxcli.common.MonitorOperation;
import com.jalretia.zxcli.common.SetCommand;
import com.jalretia.zxcli.format.ZxGetAllOperationsFormatter;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Class for ZxAdmin operations
 * 
 * 
 */
public class AdminCommand extends ZxCommand
{

    /**
     * Default constructor
     *
     * @param parent the parent command
     */
    public AdminCommand(final ZxCommand parent)
    {
        super(parent);
    }

    @Override
    public String getModuleName()
    {
        return "ZxAdmin";
    }

    @Override
    public int exec(final String[] args) throws Exception
    {
        // A leftover argument is treated as an unknown action. The help is printed first so that
        // the error line comes last: "admin foo" ends with Invalid action "foo" and returns 1.
        if (args.length > 0)
        {
            System.err.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
            System.err.println("Invalid action \"" + args[0] + "\"");
            return 1;
        }
        else
        {
            System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
        }
        return 0;
    }

    @Override
    public String getCommandName()
    {
        return "admin";
    }

    @Override
    public String getDescription()
    {
        return "Commands regarding "+ ModuleName.ADMIN.getCommercialName() + " module";
    }

    @Override
    public List<ZxCommand> getSubCommands()
    {
        // The list is rebuilt on every call, so settings changed on this command after an earlier
        // call reach the new children.
        LinkedList<ZxCommand> commands = new LinkedList<>();

        commands.add(new GetDelegationSettings(this));
        commands.add(new GetAllUserACEs(this));
        commands.add(new DoModifyDelegationSettings(this));
        commands.add(new DoAddDelegationSettings(this));
        commands.add(new DoRemoveDelegationSettings(this));

        commands.add(new GetDomainSettings(this));
        commands.add(new SetDomainSettings(this));
        commands.add(new ResetDomainSettings(this));

        commands.add(new DoRepairAdmin(this));
        commands.add(new DoMigrateAdmin(this));
        commands.add(new DoShowAdminActivity(this));

        commands.add(new AdminSetCommand(this));
        commands.add(new AdminGetCommand(this));
        commands.add(new DoMonthlyReport(this));
        commands.add(new GetMonthlyReport(this));

        commands.add(new DoSetZimletRights(this));

        // This child gets ZxGetAllOperationsFormatter in place of the default ZxResponseFormatter,
        // and it overrides its usage example and module name for this module.
        commands.add(new GetAllModuleOperations(this, new ZxGetAllOperationsFormatter()){
            @Override
            public String getUsageExample()
            {
                return "zxsuite admin getAllOperations\n" +
                        "Shows all running and queued operations";
            }

            @Override
            public String getModuleName()
            {
                return "ZxAdmin";
            }
        });
        commands.add(new DoStopAllOperations(this));

        commands.add(new DoStopOperation(this));
        commands.add(new AdminMonitorOperation(this));

        commands.add(new DoExportQuotaHistory(this));

        // The start, stop, list and restart service commands are shared classes, and each
        // anonymous subclass only fixes getModuleName to ZxAdmin.
        commands.add(new DoStartService(this) {

            @Override
            public String getModuleName()
            {
                return "ZxAdmin";
            }
        });

        commands.add(new DoStopService(this) {

            @Override
            public String getModuleName()
            {
                return "ZxAdmin";
            }
        });

        commands.add(new GetServices(this) {

            @Override
            public String getModuleName()
            {
                return "ZxAdmin";
            }
        });

        commands.add(new DoRestartService(this) {

            @Override
            public String getModuleName()
            {
                return "ZxAdmin";
            }
        });

        // CommandNameComparator compares getCommandName with String.compareTo, so the order is
        // case-sensitive and lexicographic. For example, doAddDelegationSettings sorts before
        // doEditDelegationSettings because 'A' < 'E'. The insertion order above does not affect
        // the result.
        Collections.sort(commands, new CommandNameComparator());
        return commands;
    }

    /**
     * Inner classes, so each instance also keeps a reference to the enclosing AdminCommand; their
     * only override is the ZxAdmin module name.
     */
    class AdminSetCommand extends SetCommand
    {
        public AdminSetCommand(final ZxCommand parent) {
            super(parent);
        }

        @Override
        public String getModuleName()
        {
            return "ZxAdmin";
        }
    }

    class AdminGetCommand extends GetCommand
    {
        public AdminGetCommand(final ZxCommand parent) {
            super(parent);
        }

        @Override
        public String getModuleName()
        {
            return "ZxAdmin";
        }
    }

    class AdminMonitorOperation extends MonitorOperation
    {
        public AdminMonitorOperation(final ZxCommand parent) {
            super(parent);
        }

        @Override
        public String getModuleName()
        {
            return "ZxAdmin";
        }
    }
}
