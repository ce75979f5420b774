package com.jalretia.zxcli;

/**
 * Class implementing the ZxSuite CLI.
 * 
 * 
 */
public class ZxSuiteCLI extends ZxCLI
{

    /**
     * Runs the ZxSuite CLI from the SuiteRootCommand root.
     */
    public static void main(final String argv[]) throws Exception {
        mainCLI(new SuiteRootCommand(), argv);
    }


}
