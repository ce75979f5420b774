/*
 * Describes the backup coherency check through a schema, a progress template, an operation name
 * and help texts. It has no exec of its own, so the request is built by inherited code. A backup
 * path is required. accounts defaults to all, and checkZimbra and fixBackup default to false. The
 * usage text says that fixBackup true moves corrupted files and unreferenced blobs out of the
 * backup.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.datatypes.ZxAccount;
import com.jalretia.datatypes.ZxEmail;
import com.jalretia.datatypes.ZxPath;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoCoherencyCheck extends ZxBackupCommand {

  public DoCoherencyCheck(ZxCommand parent) {
    super(parent);
  }

    @Override
    public ZxCLIParameter[] getSchema() {
        // accounts takes ZxAccount[] here, while DoExternalRestore uses ZxAccountName[] for its
        // account list. notifications accepts several addresses.
        ZxCLIParameter[] schema = {
                new ZxCLIParameter("backup_path", "dataPath", true, ZxPath.class),
                new ZxCLIParameter("accounts", "accountList", false, ZxAccount[].class).setDefaultValue("all"),
                new ZxCLIParameter("checkZimbra", "checkZimbra", false, Boolean.class).setDefaultValue("false"),
                new ZxCLIParameter("fixBackup", "fixBackup", false, Boolean.class).setDefaultValue("false"),
                new ZxCLIParameter("notifications", "notificationMails", false, ZxEmail[].class)
        };
        return schema;
    }

  @Override
  public String getProgressTemplate() {
    // Checked accounts are shown against numActiveBackupedAccounts, whose fallback is ??. Every
    // counter falls back to 0.
    return      " -- \n"
      + " Scanning account: ${0,numCheckedAccounts}/${??,numActiveBackupedAccounts}\n"
      + " Scanning item:    ${0,numCheckedItems}\n"
      + " Last account:     ${,lastAccount}\n"
      + " Checked digest:   ${0,numCheckedDigests}\n"
      + " Anomalies:        ${0,errors}";
  }

  /**
   * The operation name and the command name are the same string here, unlike in DoAccountScan.
   */
  @Override
    public String getCommandOperationName() {
        return "doCoherencyCheck";
    }


  @Override
  public String getDescription() {
    return "Check backup coherency";
  }

  @Override
  public String getCommandName() {
    return "doCoherencyCheck";
  }

  @Override
  public String getUsageExample() {
      return "zxsuite backup docoherencycheck /opt/zimbra/backup/jalretia/ accounts jack@exmaple.com,john@exmaple.com\n" +
        "Performs a coherency check on /opt/zimbra/backup/jalretia/ for Jack's and John's accounts\n" +
        "zxsuite backup docoherencycheck /opt/zimbra/backup/jalretia/ fixBackup true\n" +
        "Performs a coherency check on /opt/zimbra/backup/jalretia/ and moves corrupted backup files and blob files not referenced by any metadata out of backup";
    }

    @Override
    public boolean isProgressSupported() {
        return true;
    }
}
