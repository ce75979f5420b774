/*
 * Command that asks the ZxPowerstore module to add one HSM policy. exec builds a setHSMPolicy
 * request, fills hsmPolicy from the single positional argument, marks the request with
 * policyToAdd, and sends it to the host. It then prints the formatted response and hands the
 * response to ZxOperationProgressMonitor.
 */
package com.jalretia.zxcli.powerstore;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class DoAddHsmPolicy extends ZxPowerstoreCommand {

  public DoAddHsmPolicy(final ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The one mandatory entry is bound by position, so the whole policy must arrive as one
    // argument, quoted as in the usage example.
    final ZxCLIParameter[] schema = {
      new ZxCLIParameter("hsm_policy",  "hsmPolicy",   true, String.class)
    };
    return schema;
  }

  @Override
  public int exec(String[] args) throws Exception {
    final JSONObject request = new JSONObject();

    request.put("module", "ZxPowerstore");
    request.put("action", "setHSMPolicy");

    new ZxDefaultParser(getSchema()).applySchema(request, args);
    // Set after parsing, as the string "true" rather than a boolean.
    request.put("policyToAdd", "true");
    final JSONObject info = getCommandExecutor().doRequest(request, getHost());
    // The appended newline plus println leave a blank line after the output.
    final String out = new ZxResponseFormatter().format(info , isJSONOutput()) + "\n";
    System.out.println(out);
    new ZxOperationProgressMonitor(this).monitorProgress("ZxPowerstore", info);
    return 0;
  }

  @Override
  public String getDescription() {
    return "Add an additional policy to HSM.";
  }

  @Override
  public String getCommandName() {
    // The leading + is part of the command name itself.
    return "+setHsmPolicy";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite powerstore +sethsmpolicy \"message, document:before:-2month\"\n"
            + "Adds a new HSM policy";
  }

}
