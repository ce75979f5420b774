/*
 * Guice assisted-inject factory that builds an InitialExecutor for one HttpServletRequest.
 */
package com.jalretia.mobile.v2.engine.executors;

import javax.servlet.http.HttpServletRequest;

public interface InitialExecutorFactory {
  InitialExecutor create(HttpServletRequest request);
}
