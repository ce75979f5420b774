/*
 * Declares the mobile command that adds an EAS version filter: its five parameters, description,
 * name and usage example for the help output. It declares no exec of its own.
 */
package com.jalretia.zxcli.mobile;

import com.jalretia.datatypes.ZxMultipleChoice;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

/**
 * Adds a rule to specify which EAS Versions (ie. 14.0, 12.1, 2.5) can be used with the device
 */
public class DoAddEASFilter extends ZxMobileCommand {

   public DoAddEASFilter (ZxCommand parent) {
      super(parent);
   }

   @Override
   public ZxCLIParameter[] getSchema () {
      // The first four parameters are mandatory and only blocking may be omitted. In the help
      // table easversions shows as "String[,..]", a comma-separated list such as 2.5,12.0,14.1,
      // while type and mode show as "Multiple choice" with their choices in the expected-values
      // column.
      ZxCLIParameter[] schema = {
              new ZxCLIParameter("type", "type", true, ZxMultipleChoice.class)
                      .setExample("and|or|regex|contains|account"),
              new ZxCLIParameter("parameter", "rule", true, String.class)
                      .setExample("text|people@example.com|account=example@ff.com,contains=android"),
              new ZxCLIParameter("mode", "mode", true, ZxMultipleChoice.class)
                      .setExample("add|subtract|fixed|limit"),
              new ZxCLIParameter("easversions", "easversions", true, String[].class),
              new ZxCLIParameter("blocking", "blocking", false, Boolean.class)
                      .setExample("true|false"),
      };
      return (schema);
   }

   @Override
   public String getDescription () {
      return ("Adds a rule to specify which Exchange Active Sync versions can be used with a user agent");
   }

   @Override
   public String getCommandName () {
      return ("doAddEASFilter");
   }

   @Override
   public String getUsageExample () {
      // The second example uses the "and" type to join an account rule and a contains rule in one
      // comma-separated parameter, matching the rule example above.
      return ("zxsuite mobile doAddEASFilter contains android fixed 2.5,12.0,14.1\n" +
              "Adds a protocol filter that will restrict the pool of available EAS versions to 2.5, 12.0 and 14.1 if the user agent name\n" +
              "contains the string 'android'.\n\n" +
              "zxsuite mobile doAddEASFilter and account=user@example.com,contains=android fixed 14.1 blocking true\n" +
              "Adds a protocol filter that will restrict the pool of available EAS versions to 14.1 if the user agent name\n" +
              "contains the string 'android' only for user@example.com. No more EAS filters will be evaluated after this one due to the 'blocking' directive.");
    }
}
