/*
 * Assembles the visitor chains for a scan. Item changes flow through a modified-item visitor
 * followed by counting, feedback and stop checks. Item changes and deletions are synced by
 * ScanOperationBackupItemSync, which is driven by the account scan visitor. That visitor sits
 * inside a longer account chain, so each account is also logged, counted, has its statistics
 * written, the destination checked, feedback updated and the stop request checked. The
 * deleted-account visitor is a single visitor over the backup store.
 */
package com.jalretia.op.backup.scan;

import com.google.inject.Inject;
import com.jalretia.backup.v2.BackupAccount;
import com.jalretia.backup.v2.BackupAccountVisitor;
import com.jalretia.backup.v2.BackupItem;
import com.jalretia.backup.v2.BackupItemVisitor;
import com.jalretia.backup.v2.BackupStatistics;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.backup.v2.CheckType;
import com.jalretia.backup.v2.DeletedAccountVisitor;
import com.jalretia.backup.v2.DeletedItemVisitor;
import com.jalretia.backup.v2.ModifiedItemVisitor;
import com.jalretia.backup.v2.SmartScanOperationBackupAccountVisitor;
import com.jalretia.backup.v2.SmartScanOperationStoreAccessorWrapper;
import com.jalretia.mobile.BackupAccountLogInitializerVisitor;
import com.jalretia.op.FeedbackProviderImpl;
import com.jalretia.op.GenericOperationStopper;
import com.jalretia.op.OperationInfo;
import com.jalretia.op.backup.FilterDeletedItemsFactory;
import com.jalretia.op.backup.LogOperationForAccountsVisitor;
import com.jalretia.op.backup.UpdateFeedbackOperationVisitor;
import com.jalretia.op.backup.visitors.CheckDestinationVisitor;
import com.jalretia.op.backup.visitors.CheckOperationStoppedVisitor;
import com.jalretia.op.backup.visitors.CountAccountsVisitor;
import com.jalretia.op.backup.visitors.CountItemsVisitor;
import com.jalretia.utils.ExceptionReceiver;

import org.openzal.zal.MailboxManager;

public class ScanVisitorFactoryImpl implements ScanVisitorFactory {

  private final MailboxManager                       mMailboxManager;
  private final FilterDeletedItemsFactory            mFilterDeletedItemsFactory;
  /**
   * Not final: each call to buildZimbraAccountScanVisitor replaces it, so it only holds the
   * visitor from the most recent build.
   */
  private       SmartScanOperationBackupAccountVisitor mScanAccountVisitor;

  @Inject
  public ScanVisitorFactoryImpl( MailboxManager mailboxManager, FilterDeletedItemsFactory filterDeletedItemsFactory ){
    this.mMailboxManager = mailboxManager;
    this.mFilterDeletedItemsFactory = filterDeletedItemsFactory;
  }

  @Override
  public BackupAccountVisitor buildZimbraAccountScanVisitor(
      final SmartScanOperationStoreAccessorWrapper storeAccessor,
      final BackupStoreReadOnlyAccessor zimbraAccessor,
      final GenericOperationStopper operationStopper,
      final FeedbackProviderImpl feedbackProvider,
      final BackupStatistics backupStatistics,
      final OperationInfo operationInfo,
      final ExceptionReceiver exceptionReceiver,
      final boolean deep ) {

    // The item-level feedback visitor is built with 100, while the account-level one below uses
    // 20.
    final UpdateFeedbackOperationVisitor<BackupItem> updateFeedbackOperationItemVisitor = new UpdateFeedbackOperationVisitor<BackupItem>( feedbackProvider, 100 );
    final BackupItemVisitor deletedItemVisitor           = new DeletedItemVisitor( storeAccessor, exceptionReceiver );
    final ModifiedItemVisitor modifyItemVisitor          = new ModifiedItemVisitor( storeAccessor, exceptionReceiver, backupStatistics );
    final CountItemsVisitor countItemsVisitor            = new CountItemsVisitor<BackupItem>( backupStatistics );
    final CheckOperationStoppedVisitor<BackupItem> checkOperationStoppedItemVisitor = new CheckOperationStoppedVisitor<BackupItem>( operationStopper );

    // Each setChild is called on the value returned by the previous one, so the result depends on
    // what setChild returns.
    modifyItemVisitor.setChild( countItemsVisitor )
                     .setChild( updateFeedbackOperationItemVisitor )
                     .setChild( checkOperationStoppedItemVisitor );

    // Pairs the read-only source accessor with the destination wrapper and hands over the deleted
    // and modified item visitors that act on differences.
    ScanOperationBackupItemSync backupItemSync = new ScanOperationBackupItemSync(
        zimbraAccessor,
        storeAccessor,
        deletedItemVisitor,
        modifyItemVisitor,
        mFilterDeletedItemsFactory );

    // Wraps the item sync; it is not returned directly but nested inside the Zimbra account
    // visitor built below.
    mScanAccountVisitor = new SmartScanOperationBackupAccountVisitor( mMailboxManager,
                                                                      backupItemSync,
                                                                      exceptionReceiver,
                                                                      deep
    );

    // Checked for every account that reaches this point in the chain, requiring the threshold
    // check and that the lock still exists.
    final CheckDestinationVisitor<BackupAccount> checkDestinationVisitor = new CheckDestinationVisitor<BackupAccount>( storeAccessor,
                                                                                                                       CheckType.THRESHOLD,
                                                                                                                       CheckType.LOCK_MUST_EXIST );

    final CheckOperationStoppedVisitor<BackupAccount> checkOperationStoppedAccountVisitor = new CheckOperationStoppedVisitor<BackupAccount> ( operationStopper );

    final UpdateFeedbackOperationVisitor<BackupAccount> updateFeedbackOperationAccountVisitor = new UpdateFeedbackOperationVisitor<BackupAccount>( feedbackProvider , 20);
    final CountAccountsVisitor countAccountsVisitor = new CountAccountsVisitor( backupStatistics );
    final BackupAccountVisitor logOperationForAccountVisitor = new LogOperationForAccountsVisitor( operationInfo );
    BackupAccountVisitor zimbraAccountVisitor = new SmartScanOperationZimbraAccountVisitor( mMailboxManager, storeAccessor, mScanAccountVisitor, exceptionReceiver);
    AccountStatisticsWriterVisitor accountStatisticsWriter = new AccountStatisticsWriterVisitor( storeAccessor );

    // Links the account chain in order: log operation, Zimbra account scan, count, write
    // statistics, destination check, feedback, stop check.
    logOperationForAccountVisitor.setChild( zimbraAccountVisitor );
    zimbraAccountVisitor.setChild( countAccountsVisitor );
    countAccountsVisitor.setChild( accountStatisticsWriter);
    accountStatisticsWriter.setChild(checkDestinationVisitor);
    checkDestinationVisitor.setChild( updateFeedbackOperationAccountVisitor );
    updateFeedbackOperationAccountVisitor.setChild( checkOperationStoppedAccountVisitor );

    // The log initializer becomes the head, so every visit starts there and then reaches the chain
    // linked above.
    BackupAccountLogInitializerVisitor logInitializerVisitor = new BackupAccountLogInitializerVisitor();
    logInitializerVisitor.setChild(logOperationForAccountVisitor);

    return logInitializerVisitor;
  }

  @Override
  public BackupAccountVisitor buildDeletedAccountVisitor( BackupStoreAccessor storeAccessor ) {
    // No child chain is attached; the visitor only receives the store accessor it acts on.
    return new DeletedAccountVisitor( storeAccessor );
  }

}
