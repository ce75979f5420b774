/*
 * Supplies the two visitor chains a scan runs: one walked over source mailbox accounts that syncs
 * their items into the backup store, and one walked over accounts found in the backup store.
 * SmartScanOperation asks for each once, in its constructor.
 */
package com.jalretia.op.backup.scan;

import com.jalretia.backup.v2.BackupAccountVisitor;
import com.jalretia.backup.v2.BackupStatistics;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.backup.v2.SmartScanOperationStoreAccessorWrapper;
import com.jalretia.op.FeedbackProviderImpl;
import com.jalretia.op.GenericOperationStopper;
import com.jalretia.op.OperationInfo;
import com.jalretia.utils.ExceptionReceiver;

public interface ScanVisitorFactory {

  /**
   * The deep flag is passed through to the account-level scan visitor.
   */
  public BackupAccountVisitor buildZimbraAccountScanVisitor(
      final SmartScanOperationStoreAccessorWrapper storeAccessor,
      final BackupStoreReadOnlyAccessor zimbraAccessor,
      final GenericOperationStopper operationStopper,
      final FeedbackProviderImpl feedbackProvider,
      final BackupStatistics backupStatistics,
      final OperationInfo operationInfo,
      final ExceptionReceiver exceptionReceiver,
      final boolean deep
  );

  public BackupAccountVisitor buildDeletedAccountVisitor(BackupStoreAccessor storeAccessor);

}
