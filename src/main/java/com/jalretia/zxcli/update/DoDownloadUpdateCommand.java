/*
 * Declares the beta "download" subcommand of the ZxUpdate module. It defines only its name, module
 * and description, so running it uses the exec inherited through BetaCommand, which prints the
 * beta warning first.
 */
package com.jalretia.zxcli.update;

import com.jalretia.zxcli.ZxCommand;

public class DoDownloadUpdateCommand extends BetaCommand
{
    public DoDownloadUpdateCommand(ZxCommand coreCommand)
    {
        super(coreCommand);
    }

    @Override
    public String getModuleName()
    {
        return "ZxUpdate";
    }

    @Override
    public String getCommandName()
    {
        return "download";
    }

    @Override
    public String getDescription()
    {
        return "[BETA] Update " + mPackageVendor.getCommercialName() + " with the latest update available, the version will be loaded on " +
                "the next mailboxd restart";
    }
}
