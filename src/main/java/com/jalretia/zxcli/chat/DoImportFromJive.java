/*
 * Sends doImportJiveUsers to ZxChat, with arguments filled in by the parser, and prints the
 * formatted reply. No getSchema is defined in this class, so the schema comes from ZxChatCommand.
 * No progress monitor is started, and exec returns 0 whatever the reply says.
 */
package com.jalretia.zxcli.chat;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;

public class DoImportFromJive extends ZxChatCommand
{
  public DoImportFromJive(ZxCommand parent)
  {
    super(parent);
  }

  public String getDescription()
  {
    return "Import Chat users and relationships from a Jive instance. Only for Zimbra <= 7.";
  }

  public String getCommandName()
  {
    return "doImportJiveUsers";
  }

  @Override
  public int exec(String[] args) throws Exception
  {
    JSONObject request = new JSONObject();
    request.put("module", "ZxChat");
    request.put("action", "doImportJiveUsers");

    ZxDefaultParser parser = new ZxDefaultParser(getSchema());
    parser.applySchema(request, args);

    JSONObject info = getCommandExecutor().doRequest(request, this.getHost());
    ZxResponseFormatter formatter = new ZxResponseFormatter();
    String out = formatter.format(info, this.isJSONOutput());
    System.out.println(out);
    return 0;
  }

  @Override
  public String getUsageExample()
  {
    // The example text reuses getDescription, so changing the description also changes the usage
    // text.
    return "zxsuite chat doImportJiveUsers" + "\n"
        + getDescription();
  }
}
