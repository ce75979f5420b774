/*
 * Enables or disables the XMPP server through the ZxChat xmppserver action. exec puts the module
 * and action into a JSON request, and the parser adds the required status choice. The reply is
 * printed and then passed to the progress monitor. exec returns 0 whatever the reply says.
 */
package com.jalretia.zxcli.chat;

import com.jalretia.datatypes.ZxMultipleChoice;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class EnableDisableXMPPServer extends ZxChatCommand
{
  public EnableDisableXMPPServer(ZxCommand parent)
  {
    super(parent);
  }

  public ZxCLIParameter[] getSchema()
  {
    ZxCLIParameter[] schema = new ZxCLIParameter[]{
            new ZxCLIParameter("status", "status", true, ZxMultipleChoice.class).setExample("enable|disable")
    };
    return schema;
  }

  @Override
  public int exec(String[] args) throws Exception
  {
    JSONObject request = new JSONObject();
    request.put("module", "ZxChat");
    request.put("action", "xmppserver");
    // As in BroadcastMessage, message is set to true before the parser writes into the same
    // request.
    request.put("message", Boolean.valueOf(true));

    ZxDefaultParser parser = new ZxDefaultParser(getSchema());
    parser.applySchema(request, args);

    JSONObject info = getCommandExecutor().doRequest(request, this.getHost());
    ZxResponseFormatter formatter = new ZxResponseFormatter();
    String out = formatter.format(info, this.isJSONOutput());
    System.out.println(out);
    ZxOperationProgressMonitor monitor = new ZxOperationProgressMonitor(this);
    // Monitoring starts only after the reply has been printed.
    monitor.monitorProgress("ZxChat", info);
    return 0;
  }

  public String getCommandName()
  {
    return "xmppserver";
  }

  public String getDescription()
  {
    return "Enabled or disables the xmpp server";
  }

  @Override
  public String getUsageExample()
  {
    return "zxsuite chat xmppserver enable" + "\n"
           + "Enables the XMPP server";
  }
}
