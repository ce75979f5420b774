/*
 * Declares the mobile command that sets an account's mobile password; its description takes the
 * module's commercial name from ModuleName.MOBILE.
 */
package com.jalretia.zxcli.mobile;

import com.jalretia.op.ModuleName;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoSetAccountMobilePassword extends ZxMobileCommand {
   public DoSetAccountMobilePassword (ZxCommand parent) {
      super(parent);
   }

   @Override
   public ZxCLIParameter[] getSchema () {
      // Both parameters are plain strings, so the account is typed String rather than
      // ZxAccountName and the help table shows its type as "String".
      ZxCLIParameter[] schema = {
         new ZxCLIParameter("account", "account", true, String.class),
         new ZxCLIParameter("password", "password", true, String.class)
      };
      return (schema);
   }

   @Override
   public String getDescription () {
      return ("Sets the " + ModuleName.MOBILE.getCommercialName() + " mobile password");
   }

   @Override
   public String getCommandName () {
      return ("setAccountMobilePassword");
   }

   @Override
   public String getUsageExample () {
      return ("zxsuite mobile userMobilePassword john@example.com f9dsf8j3\nSet john@example.com's mobile " +
              "password\n");
   }
}
