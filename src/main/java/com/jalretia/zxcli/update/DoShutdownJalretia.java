/*
 * Declares the hidden beta "shutdown" subcommand of ZxUpdate. It takes no parameters, and its
 * description warns that only a mailboxd restart brings the extension back.
 */
package com.jalretia.zxcli.update;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoShutdownJalretia extends BetaCommand
{
    public DoShutdownJalretia(ZxCommand parent)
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
        // No parameters are accepted, so the generated syntax is just the command chain ending in
        // shutdown.
        ZxCLIParameter[] schema = new ZxCLIParameter[0];
        return schema;
    }

    @Override
    public String getUsageExample()
    {
        return "zxsuite update shutdown";
    }

    @Override
    public String getDescription()
    {
        // The commercial name appears twice: once for what is stopped, and once for what the
        // restart starts again.
        return "[BETA] Completly shutdown " + mPackageVendor.getCommercialName() +
                " extension, zxsuite won't be usable afterwards, a mailboxd restart is needed to start " +
                mPackageVendor.getCommercialName() + " again";
    }

    @Override
    public String getCommandName()
    {
        return "shutdown";
    }

    @Override
    public boolean isHidden()
    {
        return true;
    }
}
