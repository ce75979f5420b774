/*
 * Declares the doRestoreOnNewAccount backup subcommand, paired with the operation name
 * RestoreOnNew. It restores a source account's backup as of a given date into a destination
 * account, and reports restored items as progress.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.datatypes.ZxAccount;
import com.jalretia.datatypes.ZxEmail;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

import java.util.Date;

public class DoRestoreOnNewAccount extends ZxBackupCommand {

  public DoRestoreOnNewAccount(ZxCommand parent) {
    super(parent);
  }

  /**
   * The three entries flagged true follow the positional order of the usage example: source,
   * destination, then the quoted date. source_account is a plain String whose example allows a
   * name or an id, while destination_account is typed ZxAccount. apply_hsm is sent as obeyHSM.
   */
  @Override
  public ZxCLIParameter[] getSchema() {
    final ZxCLIParameter[] schema = {
      new ZxCLIParameter("source_account", "srcAccountName", true, String.class)
          .setExample("Account name or id"),
      new ZxCLIParameter("destination_account", "dstAccountName", true, ZxAccount.class),
      new ZxCLIParameter("date", "date", true, Date.class)
          .setExample("\"dd/MM/yyyy HH:mm:ss\"|last"),
      new ZxCLIParameter("restore_chat_buddies", "restoreChatBuddies", false, Boolean.class),
      new ZxCLIParameter("apply_hsm", "obeyHSM", false, Boolean.class),
      new ZxCLIParameter("notifications", "notificationMails", false, ZxEmail[].class),
    };
    return schema;
  }

  @Override
  public String getCommandOperationName() {
    return "RestoreOnNew";
  }

  /**
   * A single counter, numItemsRestored, follows the separator line; DoUndelete uses the identical
   * template.
   */
  @Override
  public String getProgressTemplate() {
    final String template = "" + " -- \n" + " Item restored: ${0,numItemsRestored}\n";
    return template;
  }

  @Override
  public String getUsageExample() {
    return "zxsuite backup dorestoreonnewaccount john@example.com john_restored@example.com \"28/09/2012 10:15:10\"\n"
        + "Restores the john@example.com account in a new account named john_restored@example.com";
  }

  @Override
  public String getDescription() {
    return "Perform a Restore on New Account";
  }

  @Override
  public String getCommandName() {
    return "doRestoreOnNewAccount";
  }

  @Override
  public boolean isProgressSupported() {
    return true;
  }
}
