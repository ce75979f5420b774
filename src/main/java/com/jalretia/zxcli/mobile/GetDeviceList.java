/*
 * Declares the getDeviceList subcommand, which takes one account name and relies on inherited
 * ZxMobileCommand behaviour to list that account's device ids.
 */
package com.jalretia.zxcli.mobile;

import com.jalretia.datatypes.ZxAccountName;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

/**
 * Returns the list of all known device ids for an account
 *
 */
public class GetDeviceList extends ZxMobileCommand {

    public GetDeviceList(ZxCommand parent) {
        super(parent);
    }

    @Override
    public ZxCLIParameter[] getSchema() {
        // The single argument is parsed as ZxAccountName; in the usage example the address follows
        // the command name directly.
        ZxCLIParameter[] schema={
                new ZxCLIParameter("account", "accountName", true,  ZxAccountName.class)   };
        return schema;
    }

    @Override
    public String getDescription() {
        return "Display all devices for the provided account";
    }

    @Override
    public String getCommandName() {
        return "getDeviceList";
    }

    @Override
    public String getUsageExample() {
        return "zxsuite mobile getdevicelist john@example.com\n"
                        + "Shows all John's devices ids";
    }


}
