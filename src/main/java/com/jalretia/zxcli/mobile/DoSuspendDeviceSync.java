/*
 * Declares the doSuspendDeviceSync subcommand of the mobile module. It sets the command's name,
 * its help text and two arguments: an account name typed as ZxAccountName and a device id string.
 * Running the command is left to the inherited ZxMobileCommand behaviour, which also supplies the
 * ZxMobile module name.
 */
package com.jalretia.zxcli.mobile;

import com.jalretia.datatypes.ZxAccountName;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

/**
 * Suspends the device's synchronization
 *
 */
public class DoSuspendDeviceSync extends ZxMobileCommand {

    public DoSuspendDeviceSync(ZxCommand parent) {
        super(parent);
    }

    @Override
    public ZxCLIParameter[] getSchema() {
        ZxCLIParameter[] schema={
                new ZxCLIParameter("account", "accountName", true,  ZxAccountName.class),
                new ZxCLIParameter("device_id", "deviceId", true,  String.class)      };
        return schema;
    }

    @Override
    public String getDescription() {
        return "Suspends the device's synchronization";
    }

    @Override
    public String getCommandName() {
        return "doSuspendDeviceSync";
    }

    @Override
    public String getUsageExample() {
        return "";
    }


}
