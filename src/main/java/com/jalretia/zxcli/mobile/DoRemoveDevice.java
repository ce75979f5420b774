/*
 * Declares the mobile command that deletes one device's SyncState and history for an account, with
 * its parameters and help text.
 */
package com.jalretia.zxcli.mobile;

import com.jalretia.datatypes.ZxAccountName;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoRemoveDevice extends ZxMobileCommand {

   public DoRemoveDevice (ZxCommand parent) {
      super(parent);
   }

   @Override
   public ZxCLIParameter[] getSchema () {
      // Unlike doResetDevice, the device id here is mandatory and has no "all" default, so one
      // specific device must be named.
      ZxCLIParameter[] schema = {
         new ZxCLIParameter("account", "accountName", true, ZxAccountName.class),
         new ZxCLIParameter("device_id", "deviceId", true, String.class)
      };
      return (schema);
   }

   @Override
   public String getDescription () {
      return ("Removes all the device's SyncState and history from the server");
   }

   @Override
   public String getCommandName () {
      return ("doRemoveDevice");
   }

   @Override
   public String getUsageExample () {
      return ("zxsuite mobile doRemoveDevice john@example.com Appl79032X2WA4S\n"+
              "Removes John's Appl79032X2WA4S device SyncState");
   }
}
