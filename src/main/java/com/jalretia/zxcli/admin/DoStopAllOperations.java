/*
 * Supplies the name, description and usage example for the doStopAllOperations command. It
 * overrides neither exec nor getSchema, so both come from ZxAdminCommand.
 */
package com.jalretia.zxcli.admin;

import com.jalretia.zxcli.ZxCommand;

public class DoStopAllOperations extends ZxAdminCommand {

    public DoStopAllOperations(final ZxCommand parent) {
        super( parent );
    }

    @Override
    public String getUsageExample() {
        return "zxsuite admin doStopAllOperations" + "\n" +
                "Stops all running operations";
    }

    @Override
    public String getCommandName() {
        return "doStopAllOperations";
    }

    @Override
    public String getDescription() {
        return "Stops all running operations and empties the operations queue";
    }
}
