/*
 * Signals a generic XPath query failure, using the XPATH_GENERIC_ERROR code alone.
 */
package com.jalretia.lib.Error;

public class XPathQueryError extends ZxError
{
  public XPathQueryError()
  {
    super(ErrorCode.XPATH_GENERIC_ERROR);
  }
}
