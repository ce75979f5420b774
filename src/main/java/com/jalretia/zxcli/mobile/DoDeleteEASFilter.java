/*
 * Declares the mobile command that removes one EAS filter by its numeric id; its help text names
 * getAllEASFilters as the way to find the ids.
 */
package com.jalretia.zxcli.mobile;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoDeleteEASFilter extends ZxMobileCommand {

   public DoDeleteEASFilter (ZxCommand parent) {
      super(parent);
   }

   @Override
   public ZxCLIParameter[] getSchema () {
      // The single mandatory id shows as "Integer" in the help table.
      ZxCLIParameter[] schema = {
              new ZxCLIParameter("id", "id", true, Integer.class),
      };
      return (schema);
   }

   @Override
   public String getDescription () {
      return ("Removes an EAS version filter");
   }

   @Override
   public String getCommandName () {
      return ("doDeleteEASFilter");
   }

   @Override
   public String getUsageExample () {
      return ("zxsuite mobile doDeleteEASFilter 2\n" +
              "Removes the filter with id = 2.\n" +
              "To show a list of the filters, use the\n" +
              "\tzxsuite mobile getAllEASFilters\n" +
              "command.\n");
   }
}
