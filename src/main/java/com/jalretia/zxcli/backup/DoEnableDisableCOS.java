/*
 * Declares the backup command that turns backup on or off for one class of service. It has only a
 * schema and help texts and leaves exec to inherited code. Both parameters are required.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoEnableDisableCOS extends ZxBackupCommand {

  public DoEnableDisableCOS(ZxCommand parent) {
    super(parent);
  }

    @Override
    public ZxCLIParameter[] getSchema() {
        // cos_state is a plain String whose example lists enable or disable. The usage example
        // "mainCOS disable" fills cos_name first and then cos_state.
        ZxCLIParameter[] schema = {
                new ZxCLIParameter("cos_name", "COSName", true, String.class),
                new ZxCLIParameter("cos_state", "enableCOS", true, String.class).setExample("enable|disable")
        };
        return schema;
    }

    @Override
    public String getUsageExample() {
        return "zxsuite backup doenabledisablecos mainCOS disable\n" +
                "Disables backup on the mainCOS class of service";
    }

    @Override
    public String getDescription() {
      return "Enable or disable the backup for a specific COS";
    }

    @Override
    public String getCommandName() {
      return "doEnableDisableCOS";
    }
}
