/*
 * Declares the mobile command that removes an account logger, taking the logger id as its only
 * parameter.
 */
package com.jalretia.zxcli.mobile;

import com.jalretia.datatypes.ZxMultipleChoice;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoRemoveLogger extends ZxMobileCommand {
   public DoRemoveLogger (ZxCommand parent) {
      super(parent);
   }

   @Override
   public ZxCLIParameter[] getSchema () {
      // The id is declared as a multiple choice whose example lists either a logger id or the
      // literal "all_loggers".
      ZxCLIParameter[] schema = {
         new ZxCLIParameter("logger_id", "id", true, ZxMultipleChoice.class)
                 .setExample("logger_id|\"all_loggers\"")
      };
      return (schema);
   }

   @Override
   public String getDescription () {
      return ("Removes an account logger");
   }

   @Override
   public String getCommandName () {
      return ("doRemoveLogger");
   }

   @Override
   public String getUsageExample () {
      return ("zxsuite mobile doremovelogger 5\n" +
              "Removes the account logger with ID = 5");
   }
}
