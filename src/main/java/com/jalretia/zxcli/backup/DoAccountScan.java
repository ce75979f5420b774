/*
 * Sends a ZxBackup "doAccountScan" request for a single account, parsed from the arguments with
 * its schema. It prints the formatted reply and then monitors progress. It also declares that
 * progress is supported and gives a template for the live status lines. Each placeholder in the
 * template pairs a fallback text with a field name, for example ${0,numCheckedItems}.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.datatypes.ZxAccountName;
import com.jalretia.datatypes.ZxEmail;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class DoAccountScan extends ZxBackupCommand {

  public DoAccountScan(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // account is the only required parameter and deep defaults to false. notifications takes a
    // single ZxEmail here, where DoCoherencyCheck takes an array.
    ZxCLIParameter[] schema = {
      new ZxCLIParameter("account", "accountName", true, ZxAccountName.class),
      new ZxCLIParameter("deep","deep",false,Boolean.class).setDefaultValue("false"),
      new ZxCLIParameter("notifications","notificationMails",false,ZxEmail.class)
    };
    return schema;
  }

  /**
   * The operation name AccountScan differs from the command name doAccountScan.
   */
  @Override
  public String getCommandOperationName() {
    return "AccountScan";
  }

  @Override
  public int exec(String[] args) throws Exception {
    JSONObject request = new JSONObject();
    request.put("module", "ZxBackup");
    request.put("action", "doAccountScan");
    ZxDefaultParser parser = new ZxDefaultParser(getSchema());
    parser.applySchema(request, args);
    JSONObject info = this.getCommandExecutor().doRequest(request, this.getHost());
    // The reply is formatted and printed before monitoring starts, so it appears first.
    String out = new ZxResponseFormatter().format(info, isJSONOutput());

    System.out.println(out);

    new ZxOperationProgressMonitor(this).monitorProgress("ZxBackup", info);
    return 0;

  }

  @Override
  public String getUsageExample() {
    return "zxsuite backup doaccountscan john@example.com deep true\n" +
      "Performs a deep scan of the account john@example.com";
  }

  @Override
  public String getProgressTemplate() {
    // The current account falls back to empty text, the counters fall back to 0 and the rate falls
    // back to ??. The third line shows updated, new and unique counts separated by slashes.
    return      " -- \n"
      + " Current account:                  ${,currentAccount}\n"
      + " Item scanned:                     ${0,numCheckedItems}\n"
      + " Item updated/new/unique:          ${0,numUpItems}/${0,numNewItems}/${0,numContentFiles}\n"
      + " Items per second:                 ${??,itemsPerSecond}\n";
  }

  @Override
  public String getCommandName() {
    return "doAccountScan";
  }

  @Override
  public String getDescription() {
    return "Perform a Smart Scan on a single account";
  }

  @Override
  public boolean isProgressSupported() {
    return true;
  }
}
