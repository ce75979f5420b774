/*
 * Declares the beta "enable" subcommand of ZxUpdate through its name, module and description
 * alone. Execution comes from BetaCommand, which warns before delegating to the inherited exec.
 */
package com.jalretia.zxcli.update;

import com.jalretia.zxcli.ZxCommand;

public class DoEnableUpdateCommand extends BetaCommand
{
    public DoEnableUpdateCommand(ZxCommand updateCommand)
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
        return "enable";
    }

    @Override
    public String getDescription()
    {
        return "[BETA] Enable JalreTia automatic update capabilities";
    }
}
