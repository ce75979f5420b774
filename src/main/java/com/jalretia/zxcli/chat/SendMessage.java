/*
 * Implements the chat sendMessage command. It builds a ZxChat sendMessage request and lets the
 * parser fill in recipient, message text and sender from the arguments. It then sends the request
 * to the current host, prints the formatted reply and passes it to the progress monitor.
 */
package com.jalretia.zxcli.chat;

import com.jalretia.datatypes.ZxAccount;
import com.jalretia.datatypes.ZxAccountName;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class SendMessage extends ZxChatCommand {
  public SendMessage(ZxCommand parent) {
    super(parent);
  }

  /**
   * Recipient and message are required; sender is optional and falls back to the default value
   * admin when not given.
   */
  @Override public ZxCLIParameter[] getSchema() {
    ZxCLIParameter[] zxCLIParameters = {
      new ZxCLIParameter("recipient", "recipient",
        true, ZxAccountName.class),
      new ZxCLIParameter("message", "message", true, String.class),
      new ZxCLIParameter("sender", "sender",
        false, ZxAccount.class).setDefaultValue("admin")
    };

    return zxCLIParameters;
  }

  @Override public String getUsageExample() {
    return "zxsuite chat sendMessage "
      + "jack@example.com \"Message string\" sender john@example.com\n"
      + "Sends a message to Jack using John's account as sender";
  }

  @Override public int exec(String[] args) throws Exception {
    JSONObject request = new JSONObject();

    request.put("module", "ZxChat");
    request.put("action", "sendMessage");
    request.put("message", true);

    // The message parameter's key is the same "message" key set to true just above, so whatever
    // the parser stores for it replaces that flag in the outgoing request.
    new ZxDefaultParser(this.getSchema()).applySchema(request, args);

    JSONObject info = getCommandExecutor().doRequest(request, getHost());
    String out = new ZxResponseFormatter().format(info, isJSONOutput());
    System.out.println(out);

    ZxOperationProgressMonitor monitor = new ZxOperationProgressMonitor(this);
    monitor.monitorProgress("ZxChat", info);
    return 0;
  }

  @Override public String getCommandName() {
    return "sendMessage";
  }

  @Override public String getDescription() {
    return "Sends a message to a single user";
  }
}
