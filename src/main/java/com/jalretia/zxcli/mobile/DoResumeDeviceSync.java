/*
 * Declares the mobile command that resumes a suspended device's synchronization for an account.
 */
package com.jalretia.zxcli.mobile;

import com.jalretia.datatypes.ZxAccountName;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoResumeDeviceSync extends ZxMobileCommand {

   public DoResumeDeviceSync (ZxCommand parent) {
      super(parent);
   }

   @Override
   public ZxCLIParameter[] getSchema () {
      // Same parameters as doResetDevice: a mandatory account and an optional device id that
      // defaults to "all".
      ZxCLIParameter[] schema = {
         new ZxCLIParameter("account", "accountName", true, ZxAccountName.class),
         new ZxCLIParameter("device_id", "deviceId", false, String.class).setDefaultValue("all")
      };
      return (schema);
   }

   @Override
   public String getDescription () {
      return ("Resumes the device's synchronization after it has been suspended");
   }

   @Override
   public String getCommandName () {
      return ("doResumeDeviceSync");
   }

   /**
    * An empty example ends the parameter help after the (M)/(O) legend, with no usage example
    * section.
    */
   @Override
   public String getUsageExample () {
      return ("");
   }
}
