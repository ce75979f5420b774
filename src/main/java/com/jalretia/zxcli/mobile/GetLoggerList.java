/*
 * Declares the subcommand users type as getAccountLoggers, which lists account loggers and
 * declares no arguments of its own.
 */
package com.jalretia.zxcli.mobile;

import com.jalretia.zxcli.ZxCommand;

public class GetLoggerList extends ZxMobileCommand {
    public GetLoggerList(ZxCommand parent) {
        super(parent);
    }

    @Override
    public String getUsageExample() {
        return "zxsuite mobile getAccountLoggers\n" + "Shows the account logger list";
    }

    @Override
    public String getDescription() {
        return "Returns informations about all account loggers";
    }

    @Override
    public String getCommandName() {
        // This is the name the usage example types; the server action comes from
        // getPAPIRequestName below.
        return "getAccountLoggers";
    }

    // The request sent to the server has a different name than the command
    @Override
    public String getPAPIRequestName() {
        return "getLoggerList";
    }
}
