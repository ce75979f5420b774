/*
 * Declares the unsetAccountMobilePassword subcommand, which takes a single account argument and
 * relies on inherited ZxMobileCommand behaviour to run.
 */
package com.jalretia.zxcli.mobile;

import com.jalretia.op.ModuleName;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

/**
 * Unset the mobile's sync password for an account
 *
 */
public class DoUnsetAccountMobilePassword extends ZxMobileCommand {

    public DoUnsetAccountMobilePassword(ZxCommand parent) {
        super(parent);
    }

    @Override
    public ZxCLIParameter[] getSchema() {
        // Unlike the device commands, this one types the account as a plain String rather than as
        // ZxAccountName.
        ZxCLIParameter[] schema={
                new ZxCLIParameter("account", "account", true,  String.class)   };
        return schema;
    }

    @Override
    public String getDescription() {
        // The name is read from ModuleName.MOBILE on each call, so the help text shows whatever
        // commercial name that enum reports.
        return "Unset the " + ModuleName.MOBILE.getCommercialName() + " password";
    }

    @Override
    public String getCommandName() {
        return "unsetAccountMobilePassword";
    }

    @Override
    public String getUsageExample() {
        return "zxsuite mobile unsetAccountMobilePassword john@example.com\n" +
                "Remove john@example.com's mobile password\n";
    }


}
