/*
 * Declares the mobile command that resets every device state of one account, which it takes as its
 * only, mandatory parameter.
 */
package com.jalretia.zxcli.mobile;

import com.jalretia.datatypes.ZxAccountName;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoResetAccount extends ZxMobileCommand {

   public DoResetAccount (ZxCommand parent) {
      super(parent);
   }

   @Override
   public ZxCLIParameter[] getSchema () {
      // Unlike doResetDevice, no device id is taken, so the reset applies to all devices of the
      // account.
      ZxCLIParameter[] schema = {
         new ZxCLIParameter("account", "accountName", true, ZxAccountName.class)
      };
      return (schema);
   }

   @Override
   public String getDescription () {
      return ("Reset ALL device states for the provided account");
   }

   @Override
   public String getCommandName () {
      return ("doResetAccount");
   }

   @Override
   public String getUsageExample () {
      return ("zxsuite mobile doResetAccount john@example.com\n"+
              "Resets all the device states for John's account");
   }
}
