package com.jalretia.zxcli.help;

/**
 * Help generator interface
 */
public interface ZxHelpGenerator {

   /**
    * Parameter table and usage example for one command.
    */
   String getHelp ();

   /**
    * Listing of a command's visible subcommands.
    */
   String getSubCommandsHelp ();
}
