package com.jalretia.zxcli.utils;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

/**
 * This class generates a command syntax string
 *
 */
public class ZxSyntaxGenerator
{
    private final ZxCommand mCommand;

    /**
     * Default constructor
     * @param command command whose syntax needs to be generated
     */
    public ZxSyntaxGenerator(ZxCommand command)
    {
        mCommand = command;
    }

    /**
     * This method returns the syntax of the command
     *
     * @return The syntax of mCommand provided in the constructor
     */
    public String getSyntax()
    {
        ZxCLIParameter[] schemas = mCommand.getSchema();
        String syntax = "";

        boolean optionalParameters = false;

        // Only mandatory parameters are named. Each appears as {example}, or as {name} when the
        // example is null or empty. All optional ones collapse into one generic suffix. For
        // example, a mandatory "path" with no example plus one optional parameter give "{path}
        // [attr1 value1 [attr2 value2...]]".
        for (ZxCLIParameter parameter : schemas)
        {
            boolean mandatory = parameter.isMandatory();
            String example = parameter.getExample();
            String paramName = parameter.getName();

            // Mandatory attributes must be listed before optional ones
            if (mandatory)
            {
                syntax += "{";
                // A mandatory parameter with neither example nor name renders as "{}".
                syntax += ((example == null || example.length() == 0) ? (paramName != null ? paramName : "") : example);
                syntax += "} ";
            }
            else
            {
                optionalParameters = true;
            }
        }

        if (optionalParameters)
        {
            syntax += "[attr1 value1 [attr2 value2...]]";
        }


        return getParentSyntax() + syntax;
    }

    /**
     * Returns the syntax without this.mCommand attributes of mCommand
     * @return A string containing the parent of this.mCommand, the parent command
     * chain, and this.mCommand.getCommandName()
     */
    private String getParentSyntax()
    {
        ZxCommand parent = mCommand.getParentCommand();

        if (parent != null)
        {
            // Recursion reaches the root first, so names read from root to this command, each
            // followed by one space, e.g. "... update reload ".
            return new ZxSyntaxGenerator(parent).getParentSyntax() + mCommand.getCommandName() + " ";
        }
        else
        {
            return mCommand.getCommandName() + " ";
        }
    }
}
