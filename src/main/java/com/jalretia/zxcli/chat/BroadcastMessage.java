/*
 * Sends a chat broadcast through the ZxChat module. exec builds a JSON request holding the module
 * and action names, lets the parser add the command-line arguments described by getSchema, and
 * sends the request to the host. It then prints the formatted reply and passes that reply to a
 * progress monitor.
 */
package com.jalretia.zxcli.chat;

import com.jalretia.datatypes.ZxDomain;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class BroadcastMessage extends ZxChatCommand
{
  public BroadcastMessage(ZxCommand parent)
  {
    super(parent);
  }

  /**
   * "message" is required and "domains" is optional, typed as an array of domains; the usage
   * example passes the domains as a comma-separated list after the word domains.
   */
  public ZxCLIParameter[] getSchema()
  {
    ZxCLIParameter[] schema = new ZxCLIParameter[]{
        new ZxCLIParameter("message", "message", true, String.class),
        new ZxCLIParameter("domains", "domains", false, ZxDomain[].class)
    };
    return schema;
  }

  @Override
  public int exec(String[] args) throws Exception
  {
    JSONObject request = new JSONObject();
    request.put("module", "ZxChat");
    request.put("action", "broadcast_message");
    // The message key is set to true before applySchema writes the parsed arguments into this same
    // request object.
    request.put("message", Boolean.valueOf(true));

    ZxDefaultParser parser = new ZxDefaultParser(getSchema());
    parser.applySchema(request, args);

    JSONObject info = getCommandExecutor().doRequest(request, this.getHost());
    ZxResponseFormatter formatter = new ZxResponseFormatter();
    String out = formatter.format(info, this.isJSONOutput());
    System.out.println(out);
    ZxOperationProgressMonitor monitor = new ZxOperationProgressMonitor(this);
    // Monitoring starts only after the reply has been printed; exec returns 0 whatever the reply
    // contains.
    monitor.monitorProgress("ZxChat", info);
    return 0;
  }

  public String getCommandName()
  {
    return "broadcastMessage";
  }

  public String getDescription()
  {
    return "Send a message to all connected user. Message will be shown as a Toast.";
  }

  @Override
  public String getUsageExample()
  {
    return "zxsuite chat broadcastMessage \"Broadcasted message\" domains example1.com,example2.com" + "\n"
           + "Sends the message to all currently logged in users in domains example1.com and example2.com";
  }
}
