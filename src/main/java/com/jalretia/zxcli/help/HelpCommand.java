/*
 * Answers the help command by looking up to two names from the arguments in the root command's
 * tree and printing the text a ZxDefaultHelpGenerator builds for the deepest match. Each argument
 * moves one level down, and names are compared ignoring case. A missing or unmatched name falls
 * back to the subcommand list of the level above.
 */
package com.jalretia.zxcli.help;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.utils.ZxSyntaxGenerator;

import java.util.List;

/**
 * Prints help
 */
public class HelpCommand extends ZxCommand {
   public HelpCommand (ZxCommand parent) {
      super(parent);
   }

   @Override
   public String getModuleName () {
      return (getRoot().getModuleName());
   }

   @Override
   public int exec (String[] args) throws Exception {
      // The search always starts at the root, so this command describes the whole tree wherever it
      // is attached; the exit status is 0 even when no help is found.
      String help = getCommandHelp(getRoot(), args);
      System.out.println(help);
      return (0);
   }

   /**
    * Returns help text for the specified command
    *
    * @param command A parent command whose subcommands should be searched
    * @param args Cli arguments
    * @return Help message
    */
   protected String getCommandHelp (ZxCommand command, String[] args) {
      List<ZxCommand> subcommands = command.getSubCommands();
      ZxCommand found = null;

      // If no sub command is specified
      if (args.length == 0) {
         return (new ZxDefaultHelpGenerator(command).getSubCommandsHelp());
      }

      for (ZxCommand c : subcommands) {
         if (c.getCommandName().equalsIgnoreCase(args[0])) {
            found = c;
            break;
         }
      }

      if (found == null) {
         return (new ZxDefaultHelpGenerator(command).getSubCommandsHelp());
      }

      // With no second name the found command's children are listed; a second name matching none
      // of them gives the "No help found" line, built from the root's name and both arguments.
      // Arguments past the second are never read.
      subcommands = found.getSubCommands();
      // If no sub command is specified
      if (args.length < 2) {
         return (new ZxDefaultHelpGenerator(found).getSubCommandsHelp());
      }

      for (ZxCommand c : subcommands) {
         if (c.getCommandName().equalsIgnoreCase(args[1])) {
            ZxSyntaxGenerator synGen = new ZxSyntaxGenerator(c);
            ZxHelpGenerator   helpGen = new ZxDefaultHelpGenerator(c);
            return (c.getDescription() + "\n\n" + "Syntax:\n   " + synGen.getSyntax() + "\n\n" + helpGen.getHelp());
         }
      }

      return ("No help found for command: " + command.getCommandName() + " " + args[0] + " " + args[1] + "\n");
   }

   @Override
   public String getDescription () {
      if (isZxMig()) {
         return ("ZxMig CLI help command");
      }
      return ("ZxSuite CLI help command");
   }

   @Override
   public String getCommandName () {
      return ("help");
   }
}
