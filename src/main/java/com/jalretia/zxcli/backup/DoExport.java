/*
 * Declares the export command, which writes a backup of selected domains to a destination path. It
 * supplies a schema, a progress template and help texts, but no exec. Only the destination path is
 * required. domains defaults to all, skip_items defaults to false, and notifications accepts
 * several addresses.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.datatypes.ZxDomain;
import com.jalretia.datatypes.ZxEmail;
import com.jalretia.datatypes.ZxPath;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoExport extends ZxBackupCommand {

  public DoExport(ZxCommand parent) {
    super(parent);
  }

    @Override
    public ZxCLIParameter[] getSchema() {
        // threshold is a Long and, according to the usage text, is counted in MB.
        // read_error_threshold is an Integer with no default value.
        ZxCLIParameter[] schema = {
                new ZxCLIParameter("destination_path", "dataPath", true, ZxPath.class),
                new ZxCLIParameter("domains", "domainList", false, ZxDomain[].class).setDefaultValue("all"),
                new ZxCLIParameter("notifications","notificationMails",false,ZxEmail[].class),
                new ZxCLIParameter("threshold","spaceThreshold",false,Long.class),
          new ZxCLIParameter("read_error_threshold","readErrorThreshold",false,Integer.class),
                new ZxCLIParameter("skip_items","skipItems",false,Boolean.class).setDefaultValue("false")
        };
        return schema;
    }

  @Override
  public String getProgressTemplate() {

    // The log path falls back to none and the account total falls back to ??. Scanned accounts are
    // shown against numActiveBackupedAccounts, as in the coherency check.
    return      " -- \n"
      + " Operation log path:               ${none,operationLogPath}\n"
      + " Account scanned:                  ${0,numCheckedAccounts}/${??,numActiveBackupedAccounts}\n"
      + " Account new:                      ${0,numNewAccounts}\n"
      + " Item scanned:                     ${0,numCheckedItems}\n"
      + " Item new/unique:                  ${0,numNewItems}/${0,numContentFiles}\n"
      + " Items per second:                 ${??,itemsPerSecond}\n";
  }

  @Override
    public String getCommandOperationName() {
        return "doExport";
    }

    @Override
    public String getDescription() {
        return "Perform an Export limited by domains";
    }

    @Override
    public String getCommandName() {
        return "doExport";
    }


  @Override
  public String getUsageExample() {
      // The MB unit is given only in this text, because the schema entry for threshold carries no
      // unit.
      return "zxsuite backup doexport /opt/zimbra/backup/ domains example.com notifications john@example.com\n" +
              "Exports a backup of example.com to /opt/zimbra/backup/ and notifies john@example.com\n"+
        "Threshold is expressed in MB\n";
    }

    @Override
    public boolean isProgressSupported() {
        return true;
    }
}
