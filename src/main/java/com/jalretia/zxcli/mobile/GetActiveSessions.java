/*
 * Declares the getActiveSessions subcommand, which keeps the inherited schema and can be built
 * with or without a response formatter.
 */
package com.jalretia.zxcli.mobile;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxFormatter;

/**
 * Returns the list of all current active mobile sessions 
 *
 */
public class GetActiveSessions extends ZxMobileCommand {

    public GetActiveSessions(ZxCommand parent) {
        super(parent);
    }

    /**
     * This constructor hands the formatter to the superclass to shape the server response; the
     * single-argument constructor leaves that choice to ZxCommand.
     */
    public GetActiveSessions(ZxCommand parent, ZxFormatter responseFormatter) {
        super(parent, responseFormatter);
    }

    @Override
    public String getUsageExample() {
        return "zxsuite mobile getActiveSessions\n"
                + "Returns information about all active mobile sessions";
    }

    @Override
    public String getDescription() {
        return "Returns all active mobile sessions";
    }

    @Override
    public String getCommandName() {
        return "getActiveSessions";
    }

}
