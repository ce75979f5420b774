/*
 * Implements the mobile command group. It reports the ZxMobile module, prints its subcommand help
 * when run on its own, and builds the list of subcommands. Each subcommand gets this object as its
 * parent. The generic get, set, monitor and service commands are adapted to the module by
 * overriding only their module name. The list is rebuilt and sorted on every call to
 * getSubCommands.
 */
package com.jalretia.zxcli.mobile;

import com.jalretia.op.ModuleName;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.DoRestartService;
import com.jalretia.zxcli.common.DoStartService;
import com.jalretia.zxcli.common.DoStopService;
import com.jalretia.zxcli.common.GetServices;
import com.jalretia.zxcli.format.GetDeviceInfoFormatter;
import com.jalretia.zxcli.format.ZxMobileDevicesFormatter;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/*
 * Implements the "mobile" command
 *
 */
public class MobileCommand extends ZxCommand {

    public MobileCommand(ZxCommand parent) {
        super(parent);
    }

    @Override
    public String getModuleName() {
        return "ZxMobile";
    }

    @Override
    public int exec(String[] args) throws Exception {
        // Any argument that reaches this command is reported as an invalid action: the help goes
        // to standard error along with the first word, and the exit status is 1. With no
        // arguments, the same help goes to standard output with status 0.
        if ( args.length > 0 ) {
            System.err.println( new ZxDefaultHelpGenerator(this).getSubCommandsHelp() );
            System.err.println("Invalid action \"" + args[0]  +"\"");
            return 1;
        } else {
            System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
            return 0;
        }
    }

    @Override
    public String getCommandName() {
        return "mobile";
    }

    @Override
    public String getDescription() {
        return "Commands regarding " + ModuleName.MOBILE.getCommercialName() + " module";
    }

    @SuppressWarnings("serial")
    @Override
    public List<ZxCommand> getSubCommands() {
        // Each call creates a fresh list and fresh command objects, so callers share no instances.
        LinkedList<ZxCommand> commands = new LinkedList<ZxCommand>();
        commands.add(new MobileGetCommand(this));
        commands.add(new MobileSetCommand(this));
        commands.add(new GetDeviceList(this));
        // Only GetDeviceInfo and GetAllDevices are handed dedicated formatters here; the rest keep
        // their own defaults.
        commands.add(new GetDeviceInfo(this, new GetDeviceInfoFormatter()));
        commands.add(new DoResetAccount(this));
        commands.add(new DoResetDevice(this));
        commands.add(new GetAllDevices(this, new ZxMobileDevicesFormatter()));
        commands.add(new DoRemoveDevice(this));
        commands.add(new GetLoggerList(this));
        commands.add(new DoRemoveLogger(this));
        commands.add(new DoAddAccountLogger(this));
        commands.add(new SetProvisioning(this));
        commands.add(new GetProvisioning(this));
        commands.add(new GetAllEASFilters(this));
        commands.add(new DoAddEASFilter(this));
        commands.add(new DoDeleteEASFilter(this));
        commands.add(new DoMoveEASFilter(this));
        commands.add(new DoSimulateSync(this));
        commands.add(new DoResumeDeviceSync(this));
        commands.add(new DoSuspendDeviceSync(this));
        commands.add(new DoWipeDevice(this));
        commands.add(new DoSetAccountMobilePassword(this));
        commands.add(new GetAccountMobilePassword(this));
        commands.add(new DoUnsetAccountMobilePassword(this));
        commands.add(new MobileMonitorOperation(this));
        // These anonymous subclasses reuse the common service commands but answer ZxMobile as
        // their module name.
        commands.add(new DoStartService(this) {
            @Override
            public String getModuleName() {
                return "ZxMobile";
            }
        });
        commands.add(new DoStopService(this) {
            @Override
            public String getModuleName() {
                return "ZxMobile";
            }
        });
        commands.add(new GetServices(this) {
            @Override
            public String getModuleName() {
                return "ZxMobile";
            }
        });
        commands.add(new DoRestartService(this) {
            @Override
            public String getModuleName() {
                return "ZxMobile";
            }
        });

        // Because the list is sorted with CommandNameComparator, the order of the add calls above
        // does not decide how the subcommands are listed.
        Collections.sort(commands, new CommandNameComparator());
        return commands;
    }
}
