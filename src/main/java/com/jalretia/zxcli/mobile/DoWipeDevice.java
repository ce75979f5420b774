/*
 * Declares the doWipeDevice subcommand, which takes an account name, a device id and a confirm
 * flag, and leaves execution to inherited ZxMobileCommand behaviour.
 */
package com.jalretia.zxcli.mobile;

import com.jalretia.datatypes.ZxAccountName;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

/**
 * Wipes a device
 *
 */
public class DoWipeDevice extends ZxMobileCommand {

    public DoWipeDevice(ZxCommand parent) {
        super(parent);
    }

    @Override
    public ZxCLIParameter[] getSchema() {
        // Only confirm is marked false here, and it gets the string default "false", so a command
        // line that leaves it out still supplies a false confirmation.
        ZxCLIParameter[] schema={
                new ZxCLIParameter("account", "accountName", true,  ZxAccountName.class),
                new ZxCLIParameter("device_id", "deviceId", true,  String.class),
                new ZxCLIParameter("confirm", "confirm", false,  Boolean.class)
                        .setDefaultValue("false")
        };
        return schema;
    }

    @Override
    public String getDescription() {
        return "Wipes a device";
    }

    @Override
    public String getCommandName() {
        return "doWipeDevice";
    }

    @Override
    public String getUsageExample() {
        return "";
    }


}
