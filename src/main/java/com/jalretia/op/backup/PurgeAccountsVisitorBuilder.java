/*
 * Assembles the visitor chain used when purging accounts and returns its head, linking each
 * visitor with setChild. The chain runs log initializer, operation log, the given purge-list
 * visitor, an account counter feeding the purge statistics, a feedback updater, then the stop
 * check.
 */
package com.jalretia.op.backup;

import com.jalretia.backup.v2.AccountPurgeListVisitor;
import com.jalretia.backup.v2.BackupAccount;
import com.jalretia.backup.v2.BackupAccountVisitor;
import com.jalretia.backup.v2.PurgeStatistics;
import com.jalretia.mobile.BackupAccountLogInitializerVisitor;
import com.jalretia.op.FeedbackProviderImpl;
import com.jalretia.op.GenericOperationStopper;
import com.jalretia.op.backup.visitors.CheckOperationStoppedVisitor;
import com.jalretia.op.backup.visitors.CountAccountsVisitor;

public class PurgeAccountsVisitorBuilder {

    private final PurgeStatistics mPurgeStatistics;
    private final FeedbackProviderImpl mFeedbackProvider;
    private final GenericOperationStopper mOperationStopper;
    /**
     * Not final in practice: buildVisitor sets this shared visitor's child on every call, so a
     * second call relinks it to the newer purge-list visitor.
     */
    private LogOperationForAccountsVisitor mLogOperationForAccountsVisitor;

    public PurgeAccountsVisitorBuilder(
            PurgeStatistics purgeStatistics,
            FeedbackProviderImpl feedbackProvider,
            GenericOperationStopper operationStopper,
            LogOperationForAccountsVisitor logOperationForAccountsVisitor
    ) {
        mPurgeStatistics = purgeStatistics;
        mFeedbackProvider = feedbackProvider;
        mOperationStopper = operationStopper;
        mLogOperationForAccountsVisitor = logOperationForAccountsVisitor;
    }

    public BackupAccountVisitor buildVisitor(AccountPurgeListVisitor backupAccountVisitor) {
        CountAccountsVisitor countAccountVisitor = new CountAccountsVisitor(mPurgeStatistics);
        mLogOperationForAccountsVisitor.setChild( backupAccountVisitor );
        // The caller's visitor sits between the operation log and the account counter.
        backupAccountVisitor.setChild(countAccountVisitor);

        UpdateFeedbackOperationVisitor<BackupAccount> updateFeedbackOperationItemVisitor =
                new UpdateFeedbackOperationVisitor<>(mFeedbackProvider, 10);
        countAccountVisitor.setChild(updateFeedbackOperationItemVisitor);

        CheckOperationStoppedVisitor<BackupAccount> checkItemsOperationStoppedVisitor =
                new CheckOperationStoppedVisitor<>(
                        mOperationStopper
                );
        updateFeedbackOperationItemVisitor.setChild(checkItemsOperationStoppedVisitor);

        // A fresh log initializer is created on each call and returned as the root of the chain.
        BackupAccountLogInitializerVisitor logInitializerVisitor = new BackupAccountLogInitializerVisitor();
        logInitializerVisitor.setChild( mLogOperationForAccountsVisitor );
        return logInitializerVisitor;
    }

}
