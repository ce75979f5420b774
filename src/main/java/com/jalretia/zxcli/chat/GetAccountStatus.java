/*
 * Implements the chat getAccountStatus command. It builds a ZxChat request, fills it from the
 * command-line arguments using its one-parameter schema, and sends it to the current host. It then
 * prints the formatted reply and passes that reply to the progress monitor.
 */
package com.jalretia.zxcli.chat;

import com.jalretia.datatypes.ZxAccountName;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class GetAccountStatus extends ZxChatCommand {
  public GetAccountStatus(ZxCommand parent) {
    super(parent);
  }

  /**
   * A single required account parameter, typed as an account name.
   */
  @Override public ZxCLIParameter[] getSchema() {
    ZxCLIParameter[] zxCLIParameters = {
      new ZxCLIParameter("account", "account", true, ZxAccountName.class)
    };
    return zxCLIParameters;
  }

  @Override public String getDescription() {
    return "Get current account status";
  }

  @Override public String getCommandName() {
    return "getAccountStatus";
  }

  @Override public int exec(String[] args) throws Exception {
    JSONObject request = new JSONObject();

    request.put("module", "ZxChat");
    request.put("action", "getAccountStatus");
    request.put("message", true);

    // The fixed module, action and message entries are put first, then the parser adds the parsed
    // arguments to the same request object.
    new ZxDefaultParser(this.getSchema()).applySchema(request, args);

    JSONObject info = getCommandExecutor().doRequest(request, getHost());
    String out = new ZxResponseFormatter().format(info, isJSONOutput());
    System.out.println(out);

    ZxOperationProgressMonitor monitor = new ZxOperationProgressMonitor(this);
    monitor.monitorProgress("ZxChat", info);
    return 0;
  }

  @Override public String getUsageExample() {
    return "zxsuite chat getAccountStatus "
      + "john@example.com\n"
      + "Shows John's chat status";
  }
}
