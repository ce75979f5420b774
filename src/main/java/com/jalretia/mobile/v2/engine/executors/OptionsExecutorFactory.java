/*
 * Assisted-injection factory that builds an OptionsExecutor bound to one servlet request.
 */
package com.jalretia.mobile.v2.engine.executors;

import javax.servlet.http.HttpServletRequest;

public interface OptionsExecutorFactory {
    OptionsExecutor create(HttpServletRequest request);
}
