/*
 * Declares the beta "start" subcommand of ZxUpdate. Its single version parameter selects what to
 * load, and execution comes from the exec inherited through BetaCommand.
 */
package com.jalretia.zxcli.update;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoStartUpdateCommand extends BetaCommand
{
    public DoStartUpdateCommand(ZxCommand coreCommand)
    {
        super(coreCommand);
    }

    @Override
    public ZxCLIParameter[] getSchema()
    {
        // The example latest|2.2.1 names the two forms the usage line allows: the word latest or a
        // dotted x.x.x version. The false third argument matches the brackets around version in
        // getUsageExample.
        ZxCLIParameter[] schema = {
          new ZxCLIParameter("version", "version", false, String.class).setExample("latest|2.2.1")
        };
        return schema;
    }

    @Override
    public String getModuleName()
    {
        return "ZxUpdate";
    }

    @Override
    public String getCommandName()
    {
        return "start";
    }

    @Override
    public String getDescription()
    {
        return "[BETA] Load a new " + mPackageVendor.getCommercialName() + " version";
    }

    @Override
    public String getUsageExample()
    {
        return "zxsuite update start [version (latest|x.x.x)]";
    }
}
