/*
 * Declares the mobile command that resets a device's SyncState for one account, with its
 * parameters and help text.
 */
package com.jalretia.zxcli.mobile;

import com.jalretia.datatypes.ZxAccountName;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoResetDevice extends ZxMobileCommand {

   public DoResetDevice (ZxCommand parent) {
      super(parent);
   }

   @Override
   public ZxCLIParameter[] getSchema () {
      // device_id is optional and defaults to "all", which the help table shows in its DEFAULT
      // column; that column is printed only because some parameter has a default.
      ZxCLIParameter[] schema = {
         new ZxCLIParameter("account", "accountName", true, ZxAccountName.class),
         new ZxCLIParameter("device_id", "deviceId", false, String.class).setDefaultValue("all")
      };
      return (schema);
   }

   @Override
   public String getDescription () {
      return ("Resets the device's SyncState for a single account");
   }

   @Override
   public String getCommandName () {
      return ("doResetDevice");
   }

   @Override
   public String getUsageExample () {
      return ("zxsuite mobile doResetDevice john@example.com Appl79032X2WA4S\n"+
              "Resets John's Appl79032X2WA4S device SyncState");
   }
}
