/*
 * Implements the chat getServerStatus command, which sends a ZxChat getServerStatus request to the
 * current host, prints the formatted reply and hands it to the progress monitor.
 */
package com.jalretia.zxcli.chat;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class GetServerStatus extends ZxChatCommand {
  public GetServerStatus(ZxCommand parent) {
    super(parent);
  }

  @Override public String getDescription() {
    return "Get current chat server status";
  }

  @Override public String getCommandName() {
    return "getServerStatus";
  }

  @Override public int exec(String[] args) throws Exception {
    JSONObject request = new JSONObject();

    request.put("module", "ZxChat");
    request.put("action", "getServerStatus");
    request.put("message", true);

    // getSchema is not overridden here, so the parser works with whatever schema the superclasses
    // return; no chat-specific parameters are declared.
    new ZxDefaultParser(this.getSchema()).applySchema(request, args);

    JSONObject info = getCommandExecutor().doRequest(request, getHost());
    String out = new ZxResponseFormatter().format(info, isJSONOutput());
    System.out.println(out);

    ZxOperationProgressMonitor monitor = new ZxOperationProgressMonitor(this);
    monitor.monitorProgress("ZxChat", info);

    // Returns 0 whenever no exception escapes; failures in the request or formatting surface as
    // exceptions instead.
    return 0;
  }

  @Override public String getUsageExample() {
    return "zxsuite chat getServerStatus\n"
      + "Shows current chat server status";
  }
}
