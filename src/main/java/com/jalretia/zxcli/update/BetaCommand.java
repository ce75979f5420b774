/*
 * Marks its subclasses as beta commands. Before running the inherited exec, it prints a warning,
 * which is skipped under JSON output so the JSON printed to stdout is not preceded by plain text.
 */
package com.jalretia.zxcli.update;

import com.jalretia.zxcli.ZxCommand;

public abstract class BetaCommand extends ZxCommand
{
    public BetaCommand(ZxCommand parent)
    {
        super(parent);
    }

    @Override
    public int exec(String[] args) throws Exception
    {
        if (!isJSONOutput()) System.out.println("This feature is in BETA stage and it's not suitable for production enviroments!");
        return super.exec(args);
    }
}
