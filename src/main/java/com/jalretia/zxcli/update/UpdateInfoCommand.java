/*
 * Declares the "info" subcommand of ZxUpdate with only a name, module and description. It extends
 * ZxCommand directly rather than BetaCommand, so no beta warning is printed.
 */
package com.jalretia.zxcli.update;

import com.jalretia.zxcli.ZxCommand;

public class UpdateInfoCommand extends ZxCommand
{
    public UpdateInfoCommand(ZxCommand updateCommand)
    {
        super(updateCommand);
    }

    @Override
    public String getModuleName()
    {
        return "ZxUpdate";
    }

    @Override
    public String getCommandName()
    {
        return "info";
    }

    @Override
    public String getDescription()
    {
        return "Info on " + mPackageVendor.getCommercialName() + " updates";
    }
}
