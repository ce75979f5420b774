/*
 * Declares setHSMPolicy with one required policy string. Its name, description and usage example
 * are fixed strings, and execution uses the inherited flow.
 */
package com.jalretia.zxcli.powerstore;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class SetHsmPolicy extends ZxPowerstoreCommand {

  public SetHsmPolicy (ZxCommand parent) {
    super (parent);
  }

  @Override
  public ZxCLIParameter[] getSchema () {
    ZxCLIParameter[] schema =
        {
            new ZxCLIParameter("hsm_policy", "hsmPolicy", true, String.class)
        };
    return schema;
  }

  @Override
  public String getDescription() {
    return "Set the default HSM policy";
  }

  @Override
  public String getCommandName() {
    return "setHSMPolicy";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite powerstore +sethsmpolicy \"message, document:before:-2month\"\n"
               + "Sets the new default HSM policy";
  }
}
