/*
 * Declares the chat getUserStatuses command, taking one required account-name argument. Only
 * schema, name, description and usage text are defined here, so execution is inherited from the
 * superclasses.
 */
package com.jalretia.zxcli.chat;

import com.jalretia.datatypes.ZxAccountName;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class GetUserStatuses extends ZxChatCommand {
  public GetUserStatuses(ZxCommand parent) {
    super(parent);
  }

  @Override public ZxCLIParameter[] getSchema() {
    ZxCLIParameter[] zxCLIParameters = {
      new ZxCLIParameter("account", "account", true, ZxAccountName.class)
    };
    return zxCLIParameters;
  }

  @Override public String getCommandName() {
    return "getUserStatuses";
  }

  @Override public String getDescription() {
    return "Shows a user's statuses";
  }

  /**
   * The example passes the account positionally.
   */
  @Override public String getUsageExample() {
    return "zxsuite chat getUserStatuses "
      + "john@example.com\n"
      + "Shows all John's statuses";
  }
}
