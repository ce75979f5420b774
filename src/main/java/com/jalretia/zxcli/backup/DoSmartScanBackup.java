/*
 * Starts a smart scan on the backup module and then follows its progress. exec assembles a JSON
 * request with module ZxBackup, action doSmartScan and a fixed canBeFirstScan entry, then merges
 * the parsed command-line options into it. The request is sent to the host through the command
 * executor. The formatted reply is printed and then passed, unchanged, to the progress monitor.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.datatypes.ZxEmail;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class DoSmartScanBackup extends ZxBackupCommand {

  public DoSmartScanBackup(final ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getCommandOperationName() {
    return "SmartScan";
  }

  /**
   * All three entries are flagged false. notifications takes a comma-separated address list, as in
   * the usage example, and the CLI name deep maps to the request key isDeep.
   */
  @Override
  public ZxCLIParameter[] getSchema() {
    final ZxCLIParameter[] schema = {
      new ZxCLIParameter("notifications", "notificationMails", false, ZxEmail[].class),
      new ZxCLIParameter("read_error_threshold", "readErrorThreshold", false, Integer.class),
      new ZxCLIParameter("deep", "isDeep", false, Boolean.class),
    };
    return schema;
  }

  @Override
  public String getCommandName() {
    return "doSmartScan";
  }

  @Override
  public int exec(final String[] args) throws Exception {
    final JSONObject request = new JSONObject();
    request.put("module", "ZxBackup");
    request.put("action", "doSmartScan");
    // canBeFirstScan is sent on every call, as the string "true" rather than a boolean, and it has
    // no schema entry.
    request.put("canBeFirstScan", "true");

    final ZxDefaultParser parser = new ZxDefaultParser(this.getSchema());
    parser.applySchema(request, args);

    final JSONObject info = this.getCommandExecutor().doRequest(request, this.getHost());
    // The second argument to format, isJSONOutput(), selects the form in which the reply is
    // printed.
    final ZxResponseFormatter formatter = new ZxResponseFormatter();
    final String out = formatter.format(info, this.isJSONOutput());
    System.out.println(out);
    new ZxOperationProgressMonitor(this).monitorProgress("ZxBackup", info);
    return 0;
  }

  @Override
  public String getUsageExample() {
    return "zxsuite backup dosmartscan notifications user1@example.com,user2@example.com\n"
        + "Performs a smart scan and sends notifications to user1@example.com and user2@example.com";
  }

  @Override
  public String getDescription() {
    return "Perform a Smart Scan";
  }

  /**
   * Accounts are shown as checked over active backed-up accounts, and that denominator takes the
   * prefix ?? instead of 0. Items are split into updated, new and unique content files.
   */
  @Override
  public String getProgressTemplate() {
    final String template =
        ""
            + " -- \n"
            + " Account scanned:                  ${0,numCheckedAccounts}/${??,numActiveBackupedAccounts}\n"
            + " Account updated/new:              ${0,numUpAccounts}/${0,numNewAccounts}\n"
            + " Item scanned:                     ${0,numCheckedItems}\n"
            + " Item updated/new/unique:          ${0,numUpItems}/${0,numNewItems}/${0,numContentFiles}\n";
    return template;
  }

  @Override
  public boolean isProgressSupported() {
    return true;
  }
}
