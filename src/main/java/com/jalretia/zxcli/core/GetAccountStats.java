/*
 * Declares the getAccountStats core command with one required argument; exec is not overridden, so
 * running it uses the inherited exec with this schema.
 */
package com.jalretia.zxcli.core;

import com.jalretia.datatypes.ZxAccount;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class GetAccountStats extends ZxCoreCommand {

  public GetAccountStats(final ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The CLI name and the request key are both "account", typed as ZxAccount.
    final ZxCLIParameter[] schema = {new ZxCLIParameter("account", "account", true, ZxAccount.class)};
    return schema;
  }

  @Override
  public String getDescription() {
    return "Show statistic informations about provided account name or ID";
  }

  @Override
  public String getCommandName() {
    return "getAccountStats";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite core getaccountstats John\n" +
        "Shows stats for user John";
  }
}
