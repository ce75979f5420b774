/*
 * Declares the "account" subcommand of the config group. It supplies only its argument schema,
 * module name and help text. Any running of it relies on what ZxCommand does with that schema and
 * the module name.
 */
package com.jalretia.zxcli.config;

import com.jalretia.datatypes.ZxAccount;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class AccountConfigCommand extends ZxCommand {

  public AccountConfigCommand(ConfigCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Arguments come in the order verb, account, attribute, value. The account is typed ZxAccount,
    // while the cos and server variants use String. The example lists the three verbs shown in
    // getUsageExample.
    return new ZxCLIParameter[] {
      new ZxCLIParameter("command", "command", true, String.class).setExample("set|get|empty"),
      new ZxCLIParameter("accountName", "objectName", true, ZxAccount.class),
      new ZxCLIParameter("attribute", "attribute", false, String.class),
      new ZxCLIParameter("value", "value", false, String.class)
    };
  }

  @Override
  public String getModuleName() {
    return "ZxConfig";
  }

  @Override
  public String getCommandName() {
    return "account";
  }

  @Override
  public String getDescription() {
    return "account config";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite config account get accountName attribute debranded"
        + "\nzxsuite config account set accountName attribute debranded value true"
        + "\nzxsuite config account empty accountName attribute debranded";
  }
}
