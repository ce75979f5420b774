/*
 * Removes one HSM policy through a JSON request to the ZxPowerstore module. exec sets the module
 * and action keys, lets the parser fill in the policy string from the arguments, and sends the
 * request to the host. It then prints the formatted reply and hands that same reply to a progress
 * monitor.
 */
package com.jalretia.zxcli.powerstore;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class DoRemoveHsmPolicy extends ZxPowerstoreCommand {

  public DoRemoveHsmPolicy (ZxCommand parent) {
    super (parent);
  }

  @Override
  public ZxCLIParameter[] getSchema () {
    ZxCLIParameter[] schema = {
        new ZxCLIParameter ("hsm_policy", "hsmPolicy", true, String.class)
    };
    return schema;
  }

  @Override
  public String getUsageExample () {
    return "zxsuite powerstore doRemoveHsmPolicy \"message, document:before:-2month\"\n"
               + "Remove the HSM policy: \"message, document:before:-2month\"";
  }

  @Override
  public String getCommandName () {
    return "doRemoveHsmPolicy";
  }

  @Override
  public int exec (String[] args)
      throws Exception
  {
    // The fixed keys are set before parsing, so the parsed arguments are added to this same
    // object.
    JSONObject request = new JSONObject();
    request.put("module", "ZxPowerstore");
    request.put("action", "removeHSMPolicy");

    ZxDefaultParser parser = new ZxDefaultParser (getSchema());
    parser.applySchema (request, args);

    JSONObject info = getCommandExecutor ().doRequest (request, getHost ());
    // The appended newline combined with println leaves a blank line after the output.
    String out = new ZxResponseFormatter ().format (info, isJSONOutput ()) + "\n";

    System.out.println (out);

    // Monitoring starts only after the reply is printed. exec returns 0 once monitorProgress
    // returns, and any exception from the request or the monitor propagates out of exec.
    ZxOperationProgressMonitor om = new ZxOperationProgressMonitor (DoRemoveHsmPolicy.this);
    om.monitorProgress ("ZxPowerstore", info);

    return 0;

  }

  @Override
  public String getDescription () {
    return "Remove a policy from HSM.";
  }

}
