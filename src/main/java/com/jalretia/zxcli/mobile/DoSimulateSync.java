/*
 * Declares the mobile command that simulates a Sync for each synchronization state of one device,
 * with its parameters and help text.
 */
package com.jalretia.zxcli.mobile;

import com.jalretia.datatypes.ZxAccount;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

/**
 * Gets the device's synchronization state and simulates a sync
 */
public class DoSimulateSync extends ZxMobileCommand {

   public DoSimulateSync (ZxCommand parent) {
      super(parent);
   }

   @Override
   public ZxCLIParameter[] getSchema () {
      // Account and device id are mandatory; the device id example allows the literal "new", which
      // the second usage example pairs with days and initial. The account is typed ZxAccount and
      // shows as "Account Name/ID" in help, unlike the ZxAccountName used by doRemoveDevice and
      // doResetDevice.
      ZxCLIParameter[] schema = {
              new ZxCLIParameter("account", "accountName", true, ZxAccount.class),
              new ZxCLIParameter("device_id", "deviceId", true, String.class)
                      .setExample("LG8955c3fa9|new"),
              new ZxCLIParameter("days", "days", false, Integer.class),
              new ZxCLIParameter("initial", "initial", false, Boolean.class),
              new ZxCLIParameter("device_type", "deviceType", false, String.class)
                      .setExample("iphone|android")
      };
      return (schema);
   }

   @Override
   public String getDescription () {
      return ("Simulate a Sync command for each synchronization state of the device");
   }

   @Override
   public String getCommandName () {
      return ("doSimulateSync");
   }

   @Override
   public String getUsageExample () {
      return ("zxsuite mobile doSimulateSync account@example.com android1365173312\n" +
              "zxsuite mobile doSimulateSync account@example.com new days 2 initial false");
   }
}
