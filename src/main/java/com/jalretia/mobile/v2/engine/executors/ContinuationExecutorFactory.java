/*
 * Guice assisted-inject factory that builds a ContinuationExecutor for one continuation.
 */
package com.jalretia.mobile.v2.engine.executors;

import org.openzal.zal.Continuation;

public interface ContinuationExecutorFactory {
  ContinuationExecutor create(Continuation continuation);
}
