/*
 * Catch-all error whose details hold either a given text, a throwable rendered by
 * Utils.exceptionToString, or the fixed text [no data] when nothing is given.
 */
package com.jalretia.lib.Error;

import org.openzal.zal.Utils;

public class GenericError extends ZxError {
  public GenericError(String details) {
    super(ErrorCode.GENERIC_ERROR);
    setDetail("details", details);
  }

  public GenericError(Throwable e) {
    super(ErrorCode.GENERIC_ERROR);
    setDetail("details", Utils.exceptionToString(e));
  }

  public GenericError() {
    super(ErrorCode.GENERIC_ERROR);
    setDetail("details", "[no data]");
  }
}
