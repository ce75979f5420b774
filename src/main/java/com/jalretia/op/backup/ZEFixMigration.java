/*
 * Runs a contact-group migration on every account that the provisioning visitor reaches, and
 * reports the outcome in a completion notification. doOperation counts successes, collects one
 * line per failing account, then stores the combined text in the operation context under the
 * report key. ntOperationCompleted reads that same context value back into the notification body.
 * The report therefore appears only after doOperation has stored it. The operation is filed under
 * the backup and fix groups, and mustNotify always returns true.
 */
package com.jalretia.op.backup;

import com.jalretia.backup.ChatBackupHelper;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.utils.TextUtils;

import java.util.concurrent.atomic.AtomicInteger;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Provisioning;
import org.openzal.zal.SimpleVisitor;
import org.openzal.zal.exceptions.ZimbraException;

public class ZEFixMigration extends ZEBackupOperation
{
  public static final String OPERATION_NAME  = "FixMigration";
  /**
   * Context key shared by setReport and getReport, so doOperation and ntOperationCompleted
   * exchange the report through the operation context.
   */
  public static final String KEY_REPORT      = "report";

  /**
   * Kept so doOperation can walk all accounts; the same instance is also handed to the superclass.
   */
  private final Provisioning mProvisioning;

  public ZEFixMigration(Account requester,
                        String origin,
                        Provisioning provisioning,
                        BackupProperties backupProperties,
                        ChatBackupHelper chatBackupHelper,
                        ConfigAccessor configAccessor)
  {
    super(requester, origin, OPERATION_NAME, "Fix Migration Issues", provisioning, backupProperties, chatBackupHelper, configAccessor);
    mProvisioning = provisioning;
  }

  @Override
  public boolean mustNotify()
  {
    return true;
  }

  protected void setReport(String report)
  {
    getContext().setAttr(KEY_REPORT, report);
  }

  protected String getReport()
  {
    return getContext().getString(KEY_REPORT);
  }

  @Override
  public Notification ntOperationCompleted(boolean debugInfo, long completedTime)
  {
    String subject = getCommercialModuleName() + " Notification, " + getDescName() + " completed.";
    String text = "This is an automated notification from " + getModuleName() + " about " + getDescName() + "." + "\n" + "\n";
    text += getDescName() + " Completed." + "\n";
    text += "\n";
    text += "Operation Id: " + getUUId().toString() + "\n";
    text += "Operation Host: " + ZEConfig.getCurrentServer() + "\n";
    text += "\n";
    text +=  getOperationInfo();
    text += "\n";

    // A report stored by doOperation always begins with the success-count line, so the placeholder
    // only covers an empty stored value.
    if(getReport().length() > 0)
    {
      text += getReport();
    }
    else
    {
      text += "nothing to report!" + "\n";
    }

    // The context dump also includes the report text again, since it lives in the context map.
    if(debugInfo)
    {
      text += "- debug info -" + "\n";
      text += "\n";
      text += " -- parameters --" + "\n";
      text += TextUtils.dumpMap( getParametersMap() );
      text += "\n";
      text += " -- context --"  + "\n";
      text += TextUtils.dumpMap( getContext().getMap() );
    }

    return new ZESimpleNotification(getNotificationGroup(), subject, text, getOperationCompletedNotificationLevel(), getUUId().toString(), additionalNotificationEmails());
  }

  @Override
  public OperationGroupSet getOperationGroups()
  {
    return new OperationGroupSet(OperationGroup.BACKUP, OperationGroup.FIX);
  }

  @Override
  public void doOperation() throws OperationBlockingError
  {
    final StringBuilder sb = new StringBuilder();
    // An AtomicInteger is used because the anonymous visitor can only capture effectively final
    // locals, so it cannot reassign a plain int.
    final AtomicInteger succefulMigrations = new AtomicInteger(0);
    try
    {
      mProvisioning.visitAllAccounts(new SimpleVisitor<Account>() {
        @Override
        public void visit(Account account) throws ZimbraException
        {
          // Catching per account records the failure and lets the visit go on to the next account
          // instead of aborting the run.
          try {
            Mailbox mbox = Mailbox.getByAccount(account);
            mbox.migrateContactGroup();
            succefulMigrations.incrementAndGet();
          }
          catch (ZimbraException ex)
          {
            sb.append("Unable to migrate group contacts of account ");
            sb.append(account.getName());
            sb.append("\n");
          }
        }
      });
    }
    catch(ZimbraException ex)
    {
      // Only a ZimbraException escaping visitAllAccounts itself lands here; it aborts the
      // operation with the original exception kept as the cause.
      OperationBlockingError newEx = new OperationBlockingError(this);
      newEx.initCause(ex);
      throw newEx;
    }
    // The total is known only after the visit, so it is prepended, e.g. 3 successes and one
    // failure give "Successful migrated 3 accounts", a blank line, then "Unable to migrate group
    // contacts of account x".
    sb.insert(0, "Successful migrated " + succefulMigrations.get() + " accounts" + "\n" + "\n" );
    setReport(sb.toString());
  }
}
