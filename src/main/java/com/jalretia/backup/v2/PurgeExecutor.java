/*
 * Runs a chain of AbstractPurge stages taken once from PurgeFactory, one stage per loop pass,
 * until hasNext reports no stage left. A stage that succeeds is cleaned, replaced by its next()
 * and reported to the feedback provider. The first failed Future sends its cause to the
 * ExceptionReceiver and ends the run.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Future;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.op.FeedbackProviderImpl;
import com.jalretia.utils.ExceptionReceiver;

public class PurgeExecutor {
  public PurgeExecutor(
    PurgeFactory purgeFactory,
    ExceptionReceiver exceptionReceiver,
    FeedbackProviderImpl feedbackProvider
  ) {
    // The chain is built here, so the factory's cleanup of empty lists happens as soon as the
    // executor is constructed.
    mPurges = purgeFactory.getPurgeOperation();
    mExceptionReceiver = exceptionReceiver;
    mFeedbackProvider = feedbackProvider;
  }

  public void purge() {
    while (mPurges.hasNext()) {
      Future<WriteInfo, VfsError> future = mPurges.purge();
      if (!future.isSuccess()) {
        mExceptionReceiver.receiveException(future.cause());
        // Returning before clean() and next() leaves the failed stage current and its list
        // untouched.
        return;
      }
      mPurges.clean();
      mPurges = mPurges.next();
      mFeedbackProvider.update();
    }
  }

  private AbstractPurge mPurges;
  private final ExceptionReceiver mExceptionReceiver;
  private final FeedbackProviderImpl mFeedbackProvider;
}
