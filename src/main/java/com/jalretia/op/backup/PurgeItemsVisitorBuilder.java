/*
 * Appends an item counter feeding the shared purge statistics, then a feedback updater, then a
 * stop check, after the given item visitor. Each is linked with setChild, and the same visitor is
 * returned as the head of the chain.
 */
package com.jalretia.op.backup;

import com.jalretia.backup.v2.BackupItem;
import com.jalretia.backup.v2.BackupItemVisitor;
import com.jalretia.backup.v2.PurgeStatistics;
import com.jalretia.op.FeedbackProviderImpl;
import com.jalretia.op.GenericOperationStopper;
import com.jalretia.op.OperationId;
import com.jalretia.op.backup.visitors.CheckOperationStoppedVisitor;
import com.jalretia.op.backup.visitors.CountItemsVisitor;

public class PurgeItemsVisitorBuilder {

    private final PurgeStatistics mPurgeStatistics;
    private final FeedbackProviderImpl mFeedbackProvider;
    private final GenericOperationStopper mOperationStopper;
    private final OperationId mOperationId;

    public PurgeItemsVisitorBuilder(
            PurgeStatistics purgeStatistics,
            FeedbackProviderImpl feedbackProvider,
            GenericOperationStopper operationStopper,
            OperationId operationId
    ) {
        mPurgeStatistics = purgeStatistics;
        mFeedbackProvider = feedbackProvider;
        mOperationStopper = operationStopper;
        mOperationId = operationId;
    }

    public BackupItemVisitor buildVisitor(BackupItemVisitor backupItemVisitor) {
        CountItemsVisitor countItemsVisitor = new CountItemsVisitor(mPurgeStatistics);
        backupItemVisitor.setChild(countItemsVisitor);


        UpdateFeedbackOperationVisitor<BackupItem> updateFeedbackOperationItemVisitor =
                new UpdateFeedbackOperationVisitor<>(mFeedbackProvider, 200);
        countItemsVisitor.setChild(updateFeedbackOperationItemVisitor);

        CheckOperationStoppedVisitor<BackupItem> checkItemsOperationStoppedVisitor =
                new CheckOperationStoppedVisitor<>(
                        mOperationStopper
                );
        updateFeedbackOperationItemVisitor.setChild(checkItemsOperationStoppedVisitor);

        // The caller's own visitor is returned, now heading the chain.
        return backupItemVisitor;
    }

}
