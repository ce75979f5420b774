/*
 * Fetches the HSM policies by sending a getHSMPolicy request to the ZxPowerstore module with
 * readableString set to true. exec prints the formatted reply and then monitors progress on that
 * same reply.
 */
package com.jalretia.zxcli.powerstore;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class GetHsmPolicy extends ZxPowerstoreCommand {


  public GetHsmPolicy (ZxCommand parent) {
    super (parent);
  }

  @Override
  public int exec (String[] args)
      throws Exception
  {
    JSONObject request = new JSONObject();
    request.put("module", "ZxPowerstore");
    request.put("action", "getHSMPolicy");
    request.put("readableString", true);

    // No getSchema override exists in this class, so the parser receives whatever schema the
    // inherited getSchema returns.
    ZxDefaultParser parser = new ZxDefaultParser (getSchema());
    parser.applySchema (request, args);

    JSONObject info = getCommandExecutor ().doRequest (request, getHost ());
    String out = new ZxResponseFormatter().format(info, isJSONOutput()) + "\n";

    System.out.println (out);

    ZxOperationProgressMonitor om = new ZxOperationProgressMonitor (GetHsmPolicy.this);
    om.monitorProgress ("ZxPowerstore", info);

    return 0;
  }

  @Override
  public String getUsageExample () {
    return "zxsuite powerstore getHSMPolicy\nPrints all the policies";
  }

  @Override
  public String getDescription()
  {
    return "Prints all the policies";
  }

  @Override
  public String getCommandName()
  {
    // The command name is getHsmPolicy, while the request action and the usage example both spell
    // it getHSMPolicy.
    return "getHsmPolicy";
  }
}
