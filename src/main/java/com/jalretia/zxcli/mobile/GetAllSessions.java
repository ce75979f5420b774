/*
 * Declares the getAllSessions subcommand, which reports every stored mobile session rather than
 * only the active ones and keeps the inherited schema.
 */
package com.jalretia.zxcli.mobile;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxFormatter;

/**
 * Returns informations about all known mobile sessions
 *
 */
public class GetAllSessions extends ZxMobileCommand {

    public GetAllSessions(ZxCommand parent) {
        super(parent);
    }

    /**
     * Passes an optional response formatter up to ZxCommand; the other constructor leaves it out
     * and takes the superclass default.
     */
    public GetAllSessions(ZxCommand parent, ZxFormatter responseFormatter) {
        super(parent, responseFormatter);
    }

    @Override
    public String getUsageExample() {
        return "zxsuite mobile getAllSessions\n"
                + "Returns informations about all stored mobile sessions";
    }

    @Override
    public String getDescription() {
        return "Returns informations about all stored mobile sessions";
    }

    @Override
    public String getCommandName() {
        return "getAllSessions";
    }

}
