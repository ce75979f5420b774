/*
 * Chooses the executor for an incoming request. OPTIONS requests always get an OptionsExecutor
 * from its assisted factory. POST requests are split by their Jetty continuation: a first dispatch
 * goes to the initial executor, and any other dispatch goes to the continuation executor. As a
 * singleton, it holds only the three injected factories and keeps no per-request state.
 */
package com.jalretia.mobile.v2.engine.executors;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import javax.servlet.http.HttpServletRequest;

import org.openzal.zal.Continuation;
import org.openzal.zal.Jetty;

@Singleton
public class RequestExecutorFactory {
  private final InitialExecutorFactory mInitialExecutorFactory;
  private final OptionsExecutorFactory mOptionsExecutorFactory;
  private final ContinuationExecutorFactory mContinuationExecutorFactory;

  @Inject
  public RequestExecutorFactory(
      InitialExecutorFactory initialExecutorFactory,
      OptionsExecutorFactory optionsExecutorFactory,
      ContinuationExecutorFactory continuationExecutorFactory
  ) {
    mInitialExecutorFactory = initialExecutorFactory;
    mOptionsExecutorFactory = optionsExecutorFactory;
    mContinuationExecutorFactory = continuationExecutorFactory;
  }

  public RequestExecutor createPostExecutor(HttpServletRequest request) {
    final Continuation continuation = Jetty.getContinuation(request);

    // isInitial separates the first dispatch of the request from a later dispatch of the same
    // continuation. Only the later case is built from the continuation instead of the request.
    if (continuation.isInitial()) {
      return mInitialExecutorFactory.create(request);
    } else {
      return mContinuationExecutorFactory.create(continuation);
    }
  }

  public RequestExecutor createOptionsExecutor(HttpServletRequest request) {
    return mOptionsExecutorFactory.create(request);
  }
}
