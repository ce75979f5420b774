/*
 * Starts a purge on the backup module and then follows its progress. exec builds a JSON request
 * naming module ZxBackup and action doPurge, and a ZxDefaultParser built from this command's
 * schema adds the parsed arguments to it. The request goes through the command executor to the
 * configured host. The formatted reply is printed, and the same reply is then handed to a progress
 * monitor. The progress template shows purge counters next to scan progress and throughput.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.datatypes.ZxPath;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class DoPurge extends ZxBackupCommand {

  public DoPurge(final ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // purgeDays is declared as a String, not an Integer. backup_path is sent under the request key
    // dataPath, as in DoFixOrphans.
    final ZxCLIParameter[] schema = {
      new ZxCLIParameter("purgeDays", "purgeDays", false, String.class),
      new ZxCLIParameter("backup_path", "dataPath", false, ZxPath.class),
    };
    return schema;
  }

  @Override
  public String getCommandOperationName() {
    return "DoPurge";
  }

  @Override
  public String getProgressTemplate() {
    // The account line shows checked accounts over total accounts. itemsPerSecond uses the prefix
    // ?? where every other placeholder uses 0.
    final String template =
        ""
            + " -- \n"
            + " Purged Accounts:                  ${0,numPurgedAccounts}\n"
            + " Purged Items:                     ${0,numPurgedItems}\n"
            + " Purged Digests:                   ${0,numPurgedDigests}\n"
            + " Purged Server Configurations:     ${0,numPurgedServerConf}\n"
            + " Account scanned:                  ${0,numCheckedAccounts}/${0,numTotalAccounts}\n"
            + " Item scanned:                     ${0,numCheckedItems}\n"
            + " Items per second:                 ${??,itemsPerSecond}\n";
    return template;
  }

  @Override
  public int exec(final String[] args) throws Exception {
    // module and action are set before parsing, so the parsed arguments are added to an object
    // that already names its target.
    final JSONObject request = new JSONObject();
    request.put("module", "ZxBackup");
    request.put("action", "doPurge");

    final ZxDefaultParser parser = new ZxDefaultParser(this.getSchema());
    parser.applySchema(request, args);

    // The reply is kept in info because both the printer and the progress monitor read it.
    final JSONObject info = this.getCommandExecutor().doRequest(request, this.getHost());
    final String out = new ZxResponseFormatter().format(info, this.isJSONOutput());
    System.out.println(out);
    // Monitoring starts only after the reply has been printed, so that output is already on screen
    // when monitoring begins.
    new ZxOperationProgressMonitor(this).monitorProgress("ZxBackup", info);
    return 0;
  }

  @Override
  public String getCommandName() {
    return "doPurge";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite backup dopurge purgeDays 30 backup_path /opt/zimbra/backup/backup_name";
  }

  @Override
  public String getDescription() {
    return "Perform a Purge Operation";
  }

  @Override
  public boolean isProgressSupported() {
    return true;
  }
}
