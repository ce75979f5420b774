/*
 * Sends a ZxBackup "doBackupServerCustomizations" request that takes no arguments, prints the
 * formatted reply and returns. Unlike DoAccountScan, it reports progress as unsupported, gives an
 * empty progress template and starts no progress monitor.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;

public class DoBackupServerCustomizations extends ZxBackupCommand {

  public DoBackupServerCustomizations(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // With an empty schema the parser has no parameters to match against the arguments.
    ZxCLIParameter[] schema = {};
    return schema;
  }

  @Override
  public String getCommandOperationName() {
    return "DoBackupServerCustomizations";
  }

  @Override
  public String getProgressTemplate() {
    return "";
  }

  @Override
  public int exec(String[] args) throws Exception {
    JSONObject request = new JSONObject();
    request.put("module", "ZxBackup");
    request.put("action", "doBackupServerCustomizations");
    ZxDefaultParser parser = new ZxDefaultParser(getSchema());
    parser.applySchema(request, args);
    JSONObject info = this.getCommandExecutor().doRequest(request, this.getHost());
    String out = new ZxResponseFormatter().format(info, isJSONOutput());

    System.out.println(out);

    // The method returns 0 straight after printing. No monitoring step follows, which matches
    // isProgressSupported returning false.
    return 0;

  }

  @Override
  public String getCommandName() {
    return "doBackupServerCustomizations";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite backup doBackupServerCustomizations";
  }

  @Override
  public String getDescription() {
    return "Perform a backup of customizations";
  }

  @Override
  public boolean isProgressSupported() {
    return false;
  }
}
