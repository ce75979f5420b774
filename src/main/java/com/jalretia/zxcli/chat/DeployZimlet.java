/*
 * Shows or deploys the chat zimlet, depending on one flag. With "deploy" it sends doDeployZimlet
 * to ZxChat. Otherwise it asks ZxCore for update info and prints only the current and available
 * zimlet versions and the last update time. printResponse prints a reply and, for a failed
 * plain-text reply with an invalid-parameter code, adds syntax and help text.
 */
package com.jalretia.zxcli.chat;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.utils.DateUtils;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;
import com.jalretia.zxcli.help.ZxHelpGenerator;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxSyntaxGenerator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

public class DeployZimlet extends ZxChatCommand
{
  public DeployZimlet(ZxCommand parent)
  {
    super(parent);
  }

  public ZxCLIParameter[] getSchema()
  {
    ZxCLIParameter[] schema = new ZxCLIParameter[]{
        new ZxCLIParameter("deploy", "deploy", false, Boolean.class)
    };
    return schema;
  }

  @Override
  public int exec(String[] args) throws Exception
  {
    JSONObject request = new JSONObject();
    ZxDefaultParser parser = new ZxDefaultParser(getSchema());
    // The parser fills the request first so the deploy flag can be read from it; module and action
    // are then added to the same object.
    parser.applySchema(request, args);
    JSONObject info;
    if (request.optBoolean("deploy", false))
    {
      request.put("module", "ZxChat");
      request.put("action", "doDeployZimlet");
      info = getCommandExecutor().doRequest(request, this.getHost());
      printResponse(info);
    }
    else
    {
      request.put("module", "ZxCore");
      request.put("action", "getUpdateInfo");
      info = getCommandExecutor().doRequest(request, this.getHost());
      // A reply whose ok flag is false or absent is printed as is, and the result is still 0.
      if (!info.optBoolean("ok", false))
      {
        printResponse(info);
        return 0;
      }
      // Only these two keys are copied from the update info; every other field of the reply is
      // dropped.
      Collection<String> list = Arrays.asList("zxchatZimletCurrentVersion", "zxchatZimletAvailableVersion");
      JSONObject filteredInfo = new JSONObject();
      for (String key : list)
      {
        filteredInfo.put(key, info.getJSONObject("response").optString(key));
      }
      // lastUpdate is read as milliseconds for java.util.Date; when it is absent the default 0
      // formats as the start of the epoch.
      filteredInfo.put("lastUpdate", DateUtils.createDateFormat().format(new Date(info.getJSONObject("response").optLong("lastUpdate", 0L))));
      // The filtered data is wrapped under "response" to match the shape of a server reply; it has
      // no "error" key, so printResponse never adds syntax help for it.
      printResponse(new JSONObject().put("response", filteredInfo));
    }
    return 0;
  }

  public void printResponse(JSONObject info)
  {
    String out = getFormatter().format(info, this.isJSONOutput());
    System.out.println(out);

    // Syntax help is added only for plain-text output, when ok is false, an "error" object is
    // present and its code equals INVALID_VALUE_FOR_PARAMETER.
    if (!info.optBoolean("ok", false) && info.containsKey("error") && !this.isJSONOutput())
    {
      JSONObject error = info.optJSONObject("error");
      if (error != null && error.containsKey("code") && error.optString("code", "").equals("INVALID_VALUE_FOR_PARAMETER"))
      {
        ZxSyntaxGenerator synGen = new ZxSyntaxGenerator(this);
        ZxHelpGenerator helpGen = new ZxDefaultHelpGenerator(this);
        System.out.println("\nSyntax:");
        System.out.println("   " + synGen.getSyntax());
        System.out.println(helpGen.getHelp());
      }
    }
  }

  public String getCommandName()
  {
    return "zimlet";
  }

  /**
   * exec here sets its own action names and does not read this value.
   */
  public String getPAPIRequestName()
  {
    return "doDeployZimlet";
  }

  public String getDescription()
  {
    return "Manage ZxChat zimlet";
  }

  @Override
  public String getUsageExample()
  {
    return "zxsuite chat zimlet" + "\n"
           + "Show information about current and available zimlets" + "\n"
           + "zxsuite chat zimlet deploy" + "\n"
           + "Deploy the latest available version of ZxChat zimlet";
  }
}
