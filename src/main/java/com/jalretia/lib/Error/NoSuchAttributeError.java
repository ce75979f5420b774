/*
 * Signals NO_SUCH_ATTRIBUTE and names the attribute in detail 'attribute'.
 */
package com.jalretia.lib.Error;

public class NoSuchAttributeError extends ZxError
{
  public NoSuchAttributeError(String attribute)
  {
    super(ErrorCode.NO_SUCH_ATTRIBUTE);
    setDetail("attribute", attribute);
  }
}
