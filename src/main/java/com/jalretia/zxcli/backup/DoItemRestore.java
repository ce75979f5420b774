/*
 * Declares the doItemRestore backup subcommand, which restores one item identified by account name
 * and numeric item id, optionally at a given date and into a given folder.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.datatypes.ZxAccountName;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

import java.util.Date;

public class DoItemRestore extends ZxBackupCommand {

  public DoItemRestore(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    final ZxCLIParameter[] schema = {
      new ZxCLIParameter("account_name", "accountName", true, ZxAccountName.class),
      new ZxCLIParameter("item_id", "itemId", true, Integer.class),
      new ZxCLIParameter("date", "date", false, Date.class)
          .setExample("\"dd/MM/yyyy HH:mm:ss\"|last"),
      new ZxCLIParameter("restore_folder", "folder", false, String.class),
    };
    return schema;
  }

  @Override
  public String getUsageExample() {
    return "zxsuite backup doitemrestore john@example.com 4784\n"
        + "Restores item 4784 in the \"john@example.com\" mailbox ";
  }

  @Override
  public String getDescription() {
    return "Restores a single item";
  }

  @Override
  public String getCommandName() {
    return "doItemRestore";
  }
}
