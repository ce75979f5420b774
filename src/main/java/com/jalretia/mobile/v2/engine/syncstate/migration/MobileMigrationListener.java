/*
 * Runs the sync-state migration for each mailbox the mailbox manager reports as available, loaded
 * or created; all three callbacks funnel into mailboxLoaded. The service registers itself as a
 * listener on start and unregisters on stop, so events reach it only between those calls. A failed
 * migration is logged and reported rather than thrown back to the manager, and deletions are
 * ignored.
 */
package com.jalretia.mobile.v2.engine.syncstate.migration;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.core.ReportManager;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.report.GenericReportBuilder;
import com.jalretia.lib.switches.Service;
import com.jalretia.op.ModuleName;

import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.MailboxManagerListener;
import org.openzal.zal.Utils;

@Singleton
public class MobileMigrationListener implements MailboxManagerListener, Service
{
  private final MailboxManager                  mMailboxManager;
  private final SyncStateMigrationProcedure     mSyncStateMigrationProcedure;
  private final GenericReportBuilder            mGenericReportBuilder;
  private final ReportManager            mReportManager;

  @Inject
  public MobileMigrationListener(
    MailboxManager mailboxManager,
    SyncStateMigrationProcedure syncStateMigrationProcedure,
    GenericReportBuilder genericReportBuilder,
    ReportManager reportManager)
  {
    mMailboxManager = mailboxManager;
    mSyncStateMigrationProcedure = syncStateMigrationProcedure;
    mGenericReportBuilder = genericReportBuilder;
    mReportManager = reportManager;
  }

  public void mailboxAvailable(Mailbox mbox)
  {
    mailboxLoaded(mbox);
  }

  public void mailboxLoaded(Mailbox mbox)
  {
    // Catching here keeps one mailbox's failure out of the mailbox manager's callback; the account
    // name is logged and a report is filed under the MOBILE module.
    try
    {
      mSyncStateMigrationProcedure.migrateMailbox(mbox);
    }
    catch (Exception ex)
    {
      ZELog.mobile.err("Unable to migrate " + mbox.getAccount().getName() + ": " + Utils.exceptionToString(ex));
      mReportManager.doReport(mGenericReportBuilder.createReport(ex, ModuleName.MOBILE));
    }
  }

  public void mailboxCreated(Mailbox mbox)
  {
    mailboxLoaded(mbox);
  }

  /**
   * A deleted mailbox has nothing left to migrate.
   */
  public void mailboxDeleted(String accountId)
  {
  }

  @Override
  public void start() throws ServiceStartException
  {
    mMailboxManager.addListener(this);
  }

  @Override
  public void stop()
  {
    mMailboxManager.removeListener(this);
  }
}
