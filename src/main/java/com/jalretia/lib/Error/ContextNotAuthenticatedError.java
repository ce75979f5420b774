/*
 * Reports an unauthenticated API context, storing the context's toString text as the context
 * detail.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.ZEPAPIContext;

public class ContextNotAuthenticatedError extends ZxError {
  public ContextNotAuthenticatedError(ZEPAPIContext context) {
    super(ErrorCode.CONTEXT_NOT_AUTHENTICATED);
    setDetail("context", context.toString());
  }
}
