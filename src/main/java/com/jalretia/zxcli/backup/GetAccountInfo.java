/*
 * Declares the getAccountInfo backup subcommand, which shows information about one account given
 * by name or id. It takes an optional backup path, a date choice and a flag for backup statistics.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.datatypes.ZxAccount;
import com.jalretia.datatypes.ZxMultipleChoice;
import com.jalretia.datatypes.ZxPath;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class GetAccountInfo extends ZxBackupCommand {

  public GetAccountInfo(ZxCommand parent) {
    super(parent);
  }

  /**
   * backup_path uses its CLI name as its request key and defaults to an empty string. date is a
   * multiple choice that defaults to most_recent and also takes a timestamp, least_recent or all.
   * backupstats defaults to "false", so a bare account query fills in most_recent and no
   * statistics.
   */
  @Override
  public ZxCLIParameter[] getSchema() {
    final ZxCLIParameter[] schema = {
      new ZxCLIParameter("account", "account", true, ZxAccount.class),
      new ZxCLIParameter("backup_path", "backup_path", false, ZxPath.class).setDefaultValue(""),
      new ZxCLIParameter("date", "date", false, ZxMultipleChoice.class)
          .setDefaultValue("most_recent")
          .setExample("\"dd/MM/yyyy HH:mm:ss\"|most_recent|least_recent|all"),
      new ZxCLIParameter("backupstats", "backupstats", false, Boolean.class)
          .setDefaultValue("false"),
    };
    return schema;
  }

  @Override
  public String getUsageExample() {
    return "zxsuite backup getAccountInfo john@example.com\n"
        + "Displays info about the account john@example.com\n\n"
        + "zxsuite backup getAccountInfo 04b4bfbe-6675-43eb-b5ea-098b4681869e\n"
        + "Displays info for the account with id 04b4bfbe-6675-43eb-b5ea-098b4681869e";
  }

  @Override
  public String getCommandName() {
    return "getAccountInfo";
  }

  @Override
  public String getDescription() {
    return "Shows an account's information";
  }
}
