/*
 * Declares the doUndelete backup subcommand, paired with the operation name Undelete. It restores
 * items deleted from one account within a date range and reports restored items as progress.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.datatypes.ZxAccountName;
import com.jalretia.datatypes.ZxEmail;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

import java.util.Date;

public class DoUndelete extends ZxBackupCommand {

  public DoUndelete(ZxCommand parent) {
    super(parent);
  }

  /**
   * All three of account, start_date and end_date are flagged true. start_date also accepts the
   * keyword first, and end_date accepts last, so the usage example's timestamp followed by last
   * covers everything through the latest data available. apply_hsm is sent as obeyHSM.
   */
  @Override
  public ZxCLIParameter[] getSchema() {
    final ZxCLIParameter[] schema = {
      new ZxCLIParameter("account", "accountName", true, ZxAccountName.class),
      new ZxCLIParameter("start_date", "startDate", true, Date.class)
          .setExample("\"dd/MM/yyyy HH:mm:ss\"|first"),
      new ZxCLIParameter("end_date", "endDate", true, Date.class)
          .setExample("\"dd/MM/yyyy HH:mm:ss\"|last"),
      new ZxCLIParameter("apply_hsm", "obeyHSM", false, Boolean.class),
      new ZxCLIParameter("notifications", "notificationMails", false, ZxEmail[].class),
    };
    return schema;
  }

  @Override
  public String getCommandOperationName() {
    return "Undelete";
  }

  @Override
  public String getProgressTemplate() {
    final String template = "" + " -- \n" + " Item restored: ${0,numItemsRestored}\n";
    return template;
  }

  @Override
  public String getUsageExample() {
    return "zxsuite backup doundelete john@example.com \"08/10/2012 10:15:00\" last\n"
        + "Performs an undelete on the john@example.com account of all items deleted between 08/10/2012 10:15:00 and the latest data available";
  }

  @Override
  public String getDescription() {
    return "Perform an Undelete Restore";
  }

  @Override
  public String getCommandName() {
    return "doUndelete";
  }
}
