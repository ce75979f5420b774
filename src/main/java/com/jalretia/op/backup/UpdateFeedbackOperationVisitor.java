/*
 * Counts visited entries and calls the feedback provider's update once for every stepSize entries,
 * without looking at the entries themselves.
 */
package com.jalretia.op.backup;

import com.jalretia.backup.v2.AbstractAsyncVisitor;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.ReadInfo;
import com.jalretia.op.FeedbackProviderImpl;

import org.jetbrains.annotations.NotNull;

public class UpdateFeedbackOperationVisitor<T> extends AbstractAsyncVisitor<T> {
  private final FeedbackProviderImpl mFeedbackProvider;
  private final int mStepSize;
  private int mStep;

  public UpdateFeedbackOperationVisitor(FeedbackProviderImpl feedbackProvider, int stepSize) {
    mFeedbackProvider = feedbackProvider;
    mStepSize = stepSize;
    mStep = 0;
  }

  /**
   * The counter resets after each update, so with stepSize 4 updates fire at the 4th, 8th and
   * later multiples; a stepSize of zero or below never fires, since mStep is at least 1 when
   * compared.
   */
  @Override
  public void _visit(@NotNull T entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception {
    mStep++;
    if( mStep == mStepSize ) {
      mFeedbackProvider.update();
      mStep = 0;
    }
  }
}
