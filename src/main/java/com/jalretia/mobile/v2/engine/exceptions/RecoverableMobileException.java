/*
 * Checked exception that wraps another Exception, and getCause returns it typed as Exception, so
 * callers need no cast from Throwable.
 */
package com.jalretia.mobile.v2.engine.exceptions;

public class RecoverableMobileException extends Exception {

  private final Exception mCause;

  @SuppressWarnings("RedundantMethodOverride")
  @Override
  public Exception getCause() {
    return this.mCause;
  }

  public RecoverableMobileException(Exception e) {
    super(e);
    mCause = e;
  }
}
