/*
 * Declares the getDeviceInfo subcommand, which looks up one device of an account. A formatter is
 * required at construction, and MobileCommand supplies a GetDeviceInfoFormatter. Execution is
 * inherited from ZxMobileCommand.
 */
package com.jalretia.zxcli.mobile;

import com.jalretia.datatypes.ZxAccount;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxFormatter;

/**
 * Returns the information of a mobile device associated to an account
 *
 */
public class GetDeviceInfo extends ZxMobileCommand {

    public GetDeviceInfo(ZxCommand parent, ZxFormatter formatter) {
        super(parent, formatter);
    }

    @Override
    public ZxCLIParameter[] getSchema() {
        // The account here is typed ZxAccount, not ZxAccountName as in the other device commands.
        // verbose is marked false with the string default "false", and the usage example passes it
        // as a name followed by a value after the two positional arguments.
        ZxCLIParameter[] schema={
                new ZxCLIParameter("account", "accountName", true, ZxAccount.class),
                new ZxCLIParameter("device_id", "deviceId", true, String.class),
                new ZxCLIParameter("verbose","verbose",false,Boolean.class)
                        .setDefaultValue("false")
        };
        return schema;
    }

    @Override
    public String getDescription() {
        return "Display information about the provided device";
    }

    @Override
    public String getCommandName() {
        return "getDeviceInfo";
    }

    @Override
    public String getUsageExample() {
        return "zxsuite mobile getdeviceinfo john@example.com Appl79032X2WA4S verbose true\n"
                + "Shows detailed info about John's device with id Appl79032X2WA4S";
    }
}
