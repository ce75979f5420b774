/*
 * Shared entry point for CLI roots. mainCLI strips leading global switches and applies them to the
 * root command, installs the executor, then hands the rest to execCommand. execCommand walks the
 * sub-command tree by name and runs the deepest match. With no arguments help is shown, and any
 * throwable that escapes prints its stack trace and exits with status 1.
 */
package com.jalretia.zxcli;

import com.jalretia.lib.Error.InvalidSyntaxError;
import com.jalretia.zxcli.executors.ZxOnlineExecutor;
import com.jalretia.zxcli.help.HelpCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;
import com.jalretia.zxcli.help.ZxHelpGenerator;
import com.jalretia.zxcli.utils.ZxSyntaxGenerator;

public abstract class ZxCLI {
  public static void mainCLI(ZxCommand root, String[] args) throws Exception {
    try {
      if (args.length == 0) {
        (new HelpCommand(root)).exec(args);
        return;
      }

      // Only switches at the front are consumed, matched case-insensitively; the first word that
      // is not a switch stops the scan. For example, "--host h1 --json core x" sets host h1 and
      // JSON output and leaves "core x".
      boolean noTimeout = false;
      String[] swicthes = {"--host", "--json", "--progress", "--columns", "--no-timeout"};
      int argIndex = 0;
      while (argIndex < args.length) {
        boolean found = false;
        for (String switchkey : swicthes) {
          if (switchkey.equalsIgnoreCase(args[argIndex])) {
            found = true;
            if (switchkey.equalsIgnoreCase("--host")) {
              if (argIndex + 1 < args.length) {
                root.setHost(args[argIndex + 1]);
                argIndex += 2;
                // This break leaves only the inner for loop. found is already true, so the while
                // loop goes on scanning after the host value.
                break;
              }
              System.err.println("Invalid syntax: --host needs a value");
              System.exit(1);
            }
            if (switchkey.equalsIgnoreCase("--json")) {
              root.setJsonOutput(true);
              argIndex++;
            } else if (switchkey.equalsIgnoreCase("--progress")) {
              root.setProgressRequested(true);
              argIndex++;
            } else if (switchkey.equalsIgnoreCase("--columns")) {
              root.setWidth(args[argIndex + 1]);
              argIndex += 2;
            }
            else if (switchkey.equalsIgnoreCase("--no-timeout")) {
              noTimeout = true;
              argIndex++;
            }
            break;
          }
        }
        if (!found)
          break;
      }
      // The executor is created after the scan so it knows whether --no-timeout was given. It is
      // set even when no switch was present.
      root.setCommandExecutor(new ZxOnlineExecutor(noTimeout));
      if (argIndex > 0) {
        String[] newArgs = new String[args.length - argIndex];
        System.arraycopy(args, argIndex, newArgs, 0, args.length - argIndex);
        args = newArgs;
      }
      // A non-zero result of the command (invalid action, missing parameters, invalid syntax)
      // becomes the exit status of the process.
      int result = execCommand(root, args);
      if (result != 0) {
        System.exit(result);
      }
    } catch (Throwable ex) {
      ex.printStackTrace(System.err);
      System.exit(1);
    }
  }

  /**
   * Consumes one argument per level while a child's name matches case-insensitively; for example,
   * "core x y" descends into core, then x, which runs with ["y"]. When no child matches, the
   * current command runs with all remaining arguments, so an unknown name reaches the parent's
   * exec as its first argument.
   */
  private static int execCommand(ZxCommand command, String[] args) throws Exception {
    if (args.length > 0) {
      String commandName = args[0];
      for (ZxCommand current : command.getSubCommands()) {
        if (current.getCommandName().equalsIgnoreCase(commandName)) {
          String[] newArgs = new String[args.length - 1];
          System.arraycopy(args, 1, newArgs, 0, args.length - 1);
          return execCommand(current, newArgs);
        }
      }
    }

    ZxSyntaxGenerator synGen = new ZxSyntaxGenerator(command);
    ZxHelpGenerator helpGen = new ZxDefaultHelpGenerator(command);
    // The mandatory-parameter count is checked against the remaining arguments before exec. On a
    // shortfall the syntax and help are printed and 1 is returned without running the command.
    if (command.getMandatoryParametersCount() > args.length) {
      System.err.println("command " + command.getCommandName() + " requires more parameters\n");
      System.err.println("Syntax:");
      System.err.println("   " + synGen.getSyntax());
      System.err.println(helpGen.getHelp());
      return 1;
    }
    try {
      return command.exec(args);
    } catch (InvalidSyntaxError ex) {
      System.err.println("Invalid Syntax: " + ex.toString());
      System.err.println(synGen.getSyntax());
      System.err.println(helpGen.getHelp());
      return 1;
    }
  }
}
