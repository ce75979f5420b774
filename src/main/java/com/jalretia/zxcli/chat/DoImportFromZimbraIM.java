/*
 * Migrates Zimbra IM rosters through the ZxChat doMigrateZimbraIM action, but only when the
 * running Zimbra version is below 8. On later versions it prints a message and sends no request.
 * The command name doMigrateZimbraIMRoster differs from the action name it sends.
 */
package com.jalretia.zxcli.chat;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;

import org.openzal.zal.lib.ZimbraVersion;

public class DoImportFromZimbraIM extends ZxChatCommand
{
  public DoImportFromZimbraIM(ZxCommand parent)
  {
    super(parent);
  }

  public String getDescription()
  {
    return "Migrate Zimbra IM rosters from the local Zimbra IM instance. Pending buddy requests are not imported. Works on Zimbra 6.x and 7.x.";
  }

  public String getCommandName()
  {
    return "doMigrateZimbraIMRoster";
  }

  @Override
  public int exec(String[] args) throws Exception
  {
    // The version check runs before any parsing, so on version 8 or later the arguments are never
    // read. Both branches return 0.
    if (ZimbraVersion.current.lessThan(8)) {
      JSONObject request = new JSONObject();
      request.put("module", "ZxChat");
      request.put("action", "doMigrateZimbraIM");

      ZxDefaultParser parser = new ZxDefaultParser(getSchema());
      parser.applySchema(request, args);

      JSONObject info = getCommandExecutor().doRequest(request, this.getHost());
      ZxResponseFormatter formatter = new ZxResponseFormatter();
      String out = formatter.format(info, this.isJSONOutput());
      System.out.println(out);
    } else {
      System.out.println("Cannot migrate Zimbra IM rosters on Zimbra 8.x and higher, as Zimbra IM is only supported up to Zimbra 7.x.\n");
    }
    return 0;
  }

  @Override
  public String getUsageExample()
  {
    // As in the Jive import, the example text is followed by getDescription.
    return "zxsuite chat doMigrateZimbraIMRoster" + "\n"
           + getDescription();
  }
}
