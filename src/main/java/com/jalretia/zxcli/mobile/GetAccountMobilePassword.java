/*
 * Declares the getAccountMobilePassword subcommand, which takes one account argument and relies on
 * inherited ZxMobileCommand behaviour to fetch and print the result.
 */
package com.jalretia.zxcli.mobile;

import com.jalretia.op.ModuleName;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

/**
 * Shows information about the mobile's sync password for an account
 *
 */
public class GetAccountMobilePassword extends ZxMobileCommand {

    public GetAccountMobilePassword(ZxCommand parent) {
        super(parent);
    }

    @Override
    public ZxCLIParameter[] getSchema() {
        // The account is a plain String, as in DoUnsetAccountMobilePassword, rather than the
        // ZxAccountName that the device commands use.
        ZxCLIParameter[] schema={
                new ZxCLIParameter("account", "account", true,  String.class)   };
        return schema;
    }

    @Override
    public String getDescription() {
        // The text is built on each call from ModuleName.MOBILE, so the description shows the
        // module's commercial name.
        return "Get the " + ModuleName.MOBILE.getCommercialName() + " password information";
    }

    @Override
    public String getCommandName() {
        return "getAccountMobilePassword";
    }

    @Override
    public String getUsageExample() {
        return "zxsuite mobile getAccountMobilePassword john@example.com password f9dsf8j3\n" +
                "Show the SHA1 of john@example.com's mobile password\n";
    }


}
