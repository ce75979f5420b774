/*
 * Declares the mobile command that changes where an EAS filter sits in the apply order, taking the
 * filter's id and its new position.
 */
package com.jalretia.zxcli.mobile;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoMoveEASFilter extends ZxMobileCommand {

   public DoMoveEASFilter (ZxCommand parent) {
      super(parent);
   }

   @Override
   public ZxCLIParameter[] getSchema () {
      // Both parameters are mandatory integers: from is the id of the filter to move and to is its
      // target position, as in "0 5" from the usage example.
      ZxCLIParameter[] schema = {
              new ZxCLIParameter("from", "from", true, Integer.class),
              new ZxCLIParameter("to", "to", true, Integer.class)
      };
      return (schema);
   }

   @Override
   public String getCommandName () {
      return ("doMoveEASFilter");
   }

   @Override
   public String getDescription () {
      return ("Change the apply order of EAS filter.");
   }

   @Override
   public String getUsageExample () {
      return ("zxsuite mobile doMoveEASFilter 0 5\n" +
              "Moves the filter with id = 0 to the position 5.\n" +
              "To show a list of the filters, use the\n" +
              "\tzxsuite mobile getAllEASFilters\n" +
              "command.\n");
   }
}
