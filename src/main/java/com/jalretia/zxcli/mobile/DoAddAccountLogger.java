/*
 * Defines and runs the mobile command that creates an account logger. It parses the arguments into
 * a JSON request, turns the level name into a SeverityLevel, sends the request to the host and
 * prints the formatted reply. After printing, it follows the operation's progress for the ZxMobile
 * module using that reply.
 */
package com.jalretia.zxcli.mobile;

import com.jalretia.datatypes.ZxAccountName;
import com.jalretia.datatypes.ZxMultipleChoice;
import com.jalretia.datatypes.ZxPath;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELogModule;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class DoAddAccountLogger extends ZxMobileCommand {
   public DoAddAccountLogger (ZxCommand parent) {
      super(parent);
   }

   @Override
   public ZxCLIParameter[] getSchema () {
      // The second name of each parameter is the request key the parser fills, as exec reads the
      // level back under "level". The first three parameters are mandatory; window_size is
      // optional.
      ZxCLIParameter[] schema = {
         new ZxCLIParameter("account", "accountName", true, ZxAccountName.class),
         new ZxCLIParameter("log_level", "level", true, ZxMultipleChoice.class)
                 .setExample("debug|info|warn|err|crit"),
         new ZxCLIParameter("log_file", "logFile", true, ZxPath.class),
         new ZxCLIParameter("window_size", "windowSize", false, Integer.class)
                 .setExample("a value > 0"),
      };
      return (schema);
   }

   @Override
   public int exec (String[] args) throws Exception {
      JSONObject request = new JSONObject();
      request.put("module", "ZxMobile");
      request.put("action", "doAddAccountLogger");

      ZxDefaultParser parser = new ZxDefaultParser(getSchema());
      parser.applySchema(request, args);

      // Level names are lowercased before lookup, so "INFO" resolves like "info"; an unknown name
      // prints an error and returns 1 before any request is sent.
      SeverityLevel level = ZELogModule.getLevelForName(request.getString("level").toLowerCase());
      if (level == null) {
         System.out.println("Invalid level " + request.getString("level"));
         return 1;
      }

      // The parsed string is replaced by the resolved SeverityLevel object before the request is
      // sent.
      request.put("level", level);

      JSONObject info = getCommandExecutor().doRequest(request, getHost());
      // The reply is printed as JSON or as formatted text, depending on isJSONOutput, and only
      // then does progress monitoring start on the same reply.
      String out = (new ZxResponseFormatter()).format(info, isJSONOutput());
      System.out.println(out);
      ZxOperationProgressMonitor monitor = new ZxOperationProgressMonitor(this);
      monitor.monitorProgress("ZxMobile", info);
      return (0);
   }

   @Override
   public String getDescription () {
      return ("Add an account logger");
   }

   @Override
   public String getCommandName () {
      return ("doAddAccountLogger");
   }
   @Override
   public String getUsageExample () {
      return ("zxsuite mobile doaddaccountlogger john@example.com info /tmp/john_logger\n" +
              "Creates an info account logger for john's account to file /tmp/john_logger\n\n" +
              "zxsuite mobile doaddaccountlogger john@example.com info /tmp/john_logger window_size 1\n" +
              "Creates an info account logger for john's account to file /tmp/john_logger with window size set to 1.");
   }
}
