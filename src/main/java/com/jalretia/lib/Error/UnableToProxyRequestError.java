/*
 * Error for a request that could not be proxied, recording the target module and action.
 */
package com.jalretia.lib.Error;

public class UnableToProxyRequestError extends ZxError
{
  public UnableToProxyRequestError(String module, String action)
  {
    super(ErrorCode.UNABLE_TO_PROXY_REQUEST);
    setDetail("module", module);
    setDetail("action", action);
  }

}
