/*
 * Declares the getUserDeviceInfo subcommand, which takes one account name and relies on inherited
 * ZxMobileCommand behaviour to report information on that account's devices.
 */
package com.jalretia.zxcli.mobile;

import com.jalretia.datatypes.ZxAccountName;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

/**
 * Returns the information of all known devices for an account
 *
 */
public class GetUserDeviceInfo extends ZxMobileCommand {

    public GetUserDeviceInfo(ZxCommand parent) {
        super(parent);
    }

    @Override
    public ZxCLIParameter[] getSchema() {
        // This takes the same single ZxAccountName argument as getDeviceList and no device id, so
        // the request names only the account.
        ZxCLIParameter[] schema={
                new ZxCLIParameter("account", "accountName", true,  ZxAccountName.class)   };
        return schema;
    }

    @Override
    public String getDescription() {
        return "Display user device info";
    }

    @Override
    public String getCommandName() {
        return "getUserDeviceInfo";
    }

    @Override
    public String getUsageExample() {
        return "zxsuite mobile getUserDeviceInfo john@example.com\n"
                        + "Shows John's device information";
    }


}
