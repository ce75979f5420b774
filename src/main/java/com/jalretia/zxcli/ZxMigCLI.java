package com.jalretia.zxcli;

/**
 * Class implementing the ZxMig CLI.
 * 
 * 
 */
public class ZxMigCLI extends ZxCLI
{

    /**
     * Runs the ZxMig CLI from the ZxMig root command.
     */
    public static void main(final String argv[]) throws Exception
    {
        mainCLI(new ZxMigRootCommand(), argv);
    }
}
