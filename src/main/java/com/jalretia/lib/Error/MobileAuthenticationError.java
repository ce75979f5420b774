/*
 * Base for mobile authentication failures that pairs an error code with an HTTP status: 401 when
 * built from an ErrorCode, and 500 when built from an InternalServerError, whose code alone is
 * passed on.
 */
package com.jalretia.lib.Error;

public class MobileAuthenticationError extends ZxError
{

  private final int mHttpErrorCode;

  public MobileAuthenticationError(ErrorCode err)
  {
    super(err);
    mHttpErrorCode = 401;
  }

  public MobileAuthenticationError(InternalServerError err)
  {
    super(err.getCode());
    mHttpErrorCode = 500;
  }

  public int getHttpErrorCode()
  {
    return mHttpErrorCode;
  }

}
