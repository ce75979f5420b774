/*
 * Declares the getAllEASFilters subcommand, which takes no arguments and relies on inherited
 * ZxMobileCommand behaviour to list the configured EAS version filters.
 */
package com.jalretia.zxcli.mobile;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

/**
 * View the currently set EAS version filters
 *
 */
public class GetAllEASFilters extends ZxMobileCommand {

    public GetAllEASFilters(ZxCommand parent) {
        super(parent);
    }

    @Override
    public ZxCLIParameter[] getSchema() {
        // The schema is an empty array, so the command declares no parameters at all.
        ZxCLIParameter[] schema={};
        return schema;
    }

    @Override
    public String getDescription() {
        return "Shows the list of currently set EAS version filters";
    }

    @Override
    public String getCommandName() {
        return "getAllEASFilters";
    }

    @Override
    public String getUsageExample() {
        return "zxsuite mobile getAllEASFilters\n"
               +"Shows the list of currently set EAS version filters";
    }
}
