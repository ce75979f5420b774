/*
 * Declares the getAccountQuotaUsage backup subcommand, which shows quota usage for one account,
 * passed positionally in the usage example.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.datatypes.ZxAccount;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class GetAccountQuotaUsage extends ZxBackupCommand {

  public GetAccountQuotaUsage(ZxCommand parent) {
    super(parent);
  }

  /**
   * The single entry is flagged true and typed ZxAccount, the same type getAccountInfo uses for
   * its account argument.
   */
  @Override
  public ZxCLIParameter[] getSchema() {
    final ZxCLIParameter[] schema = {
      new ZxCLIParameter("account", "account", true, ZxAccount.class),
    };
    return schema;
  }

  @Override
  public String getUsageExample() {
    return "zxsuite backup getAccountQuotaUsage john@example.com\n"
        + "Displays quota usage info of the account john@example.com\n\n";
  }

  @Override
  public String getCommandName() {
    return "getAccountQuotaUsage";
  }

  @Override
  public String getDescription() {
    return "Shows an account's quota usage";
  }
}
