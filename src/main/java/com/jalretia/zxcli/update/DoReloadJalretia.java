/*
 * Declares the hidden beta "reload" subcommand of ZxUpdate. It takes one path argument and
 * otherwise relies on the exec inherited through BetaCommand.
 */
package com.jalretia.zxcli.update;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoReloadJalretia extends BetaCommand
{
    public DoReloadJalretia(ZxCommand parent)
    {
        super(parent);
    }

    @Override
    public String getModuleName()
    {
        return "ZxUpdate";
    }

    @Override
    public ZxCLIParameter[] getSchema()
    {
        // One String parameter named path, which the usage example fills with a directory of jars.
        // The third argument is true here, where the start command passes false for its version
        // parameter, which its usage line shows in brackets.
        ZxCLIParameter[] schema = {new ZxCLIParameter("path", "path", true, String.class)};
        return schema;
    }

    @Override
    public String getUsageExample()
    {
        return "zxsuite update reload /path/to/jalretia/jars/";
    }

    @Override
    public String getDescription()
    {
        return "[BETA] Load a version of JalreTia without rebooting mailboxd to reduce downtime, use the same mechanism of Hot-Update";
    }

    @Override
    public String getCommandName()
    {
        return "reload";
    }

    @Override
    public boolean isHidden()
    {
        return true;
    }
}
