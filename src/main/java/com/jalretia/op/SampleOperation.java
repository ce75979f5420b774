/*
 * A minimal operation in the CORE module and group whose exec does nothing. One stopper, one
 * feedback provider and one notification factory are built per instance and returned on every
 * call. The stopper ignores stop requests and never reports stopping.
 */
package com.jalretia.op;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.op.notifications.NotificationBuilderFactory;
import com.jalretia.op.notifications.parts.GenericNotificationBuilderFactory;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class SampleOperation extends BaseOperation {

  /**
   * The given source, requester and notification addresses are passed into OperationInfo together
   * with a new OperationId.
   */
  public SampleOperation(String activitySource, String requesterAddress, Set<String> emailToBeNotified) {
    super(new OperationInfo(
        new OperationId(),
        "Sample Operation",
        "Just a Sample operation",
        ModuleName.CORE,
        true, true,
        emailToBeNotified,
        activitySource,
        requesterAddress,
        new OperationGroupSet(OperationGroup.CORE),
        true, false
    ));
  }

  @Override
  public void exec() throws OperationBlockingError {
  }

  @NotNull
  @Override
  public Container exportParameters() {
    return null;
  }

  private final FeedbackProviderImpl mFeedbackProvider = new FeedbackProviderImpl(new FeedbackBuilder() {
    @Override
    public Container buildFeedback() {
      // The feedback builder returns null rather than a Container.
      return null;
    }
  });

  @NotNull
  @Override
  public FeedbackProvider getFeedbackProvider() {
    return mFeedbackProvider;
  }

  private final OperationStopper mOperationStopper = new SampleOperationStopper();

  @NotNull
  @Override
  public OperationStopper getOperationStopper() {
    return mOperationStopper;
  }

  private final NotificationBuilderFactory mNotificationBuilderFactory = new GenericNotificationBuilderFactory(this, "");

  @NotNull
  @Override
  public NotificationBuilderFactory getNotificationBuilderFactory(final SeverityLevel severityLevel) {
    // The same factory is returned whatever the severity.
    return mNotificationBuilderFactory;
  }

  @NotNull
  @Override
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean stats) {
    // The stats flag is ignored; this returns the same factory as above.
    return mNotificationBuilderFactory;
  }

  private class SampleOperationStopper implements OperationStopper {
    @Override
    public void stopOperation() {

    }

    @Override
    public boolean isStopping() {
      return false;
    }
  }
}
