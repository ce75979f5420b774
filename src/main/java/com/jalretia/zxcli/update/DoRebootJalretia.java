/*
 * Declares the hidden beta "reboot" subcommand of ZxUpdate. It takes no parameters, and beyond the
 * beta warning its behaviour comes from the inherited exec.
 */
package com.jalretia.zxcli.update;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoRebootJalretia extends BetaCommand
{
    public DoRebootJalretia(ZxCommand parent)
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
        // An empty schema gives ZxSyntaxGenerator nothing to loop over, so the syntax is only the
        // parent chain and the command name, with no {…} slots and no optional tail.
        ZxCLIParameter[] schema = new ZxCLIParameter[0];
        return schema;
    }

    @Override
    public String getUsageExample()
    {
        return "zxsuite update reboot";
    }

    @Override
    public String getDescription()
    {
        return "[BETA] Reboot " + mPackageVendor.getCommercialName() + " extension, mainly for testing purposes";
    }

    @Override
    public String getCommandName()
    {
        return "reboot";
    }

    /**
     * Flagged hidden, like reload and shutdown in this package.
     */
    @Override
    public boolean isHidden()
    {
        return true;
    }
}
