/*
 * Signals NO_SUCH_GRANT and names the grant in detail 'grant'.
 */
package com.jalretia.lib.Error;

public class NoSuchGrantError extends ZxError
{

  public NoSuchGrantError(String grant)
  {
    super(ErrorCode.NO_SUCH_GRANT);
    setDetail("grant", grant);
  }

}
