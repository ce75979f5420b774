/*
 * Injected by Guice, this listener passes each lifecycle event to the operation log, the
 * notification reporter, the feedback reporter and the queued-time listener, in that order. The
 * order of the super() arguments is the order of the calls.
 */
package com.jalretia.op;

import com.google.inject.Inject;
import com.jalretia.core.oplog.OperationLog;

public class OperationExecutionListenerImpl extends OperationExecutionListenerMulticast {
  @Inject
  public OperationExecutionListenerImpl(OperationLog                   operationLog,
                                        OperationNotificationReporter  operationNotificationReporter,
                                        OperationFeedbackReporter      operationFeedbackReporter,
                                        OperationQueuedTimeListener operationQueuedTimeListener
                                        ) {
    super(operationLog, operationNotificationReporter, operationFeedbackReporter, operationQueuedTimeListener);
  }
}
