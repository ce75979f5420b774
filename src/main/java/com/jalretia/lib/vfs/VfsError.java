/*
 * Error type for filesystem operations. Failures from other layers are wrapped under the
 * ERROR_IN_UNDERLYING_FILESYSTEM code and kept as the cause.
 */
package com.jalretia.lib.vfs;

import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.ZxError;

import java.io.IOException;

public class VfsError extends ZxError {

  /**
   * Package-private, and used by the permission errors to set their own codes.
   */
  VfsError(ErrorCode errorCode) {
    super(errorCode);
  }

  /**
   * Copies only the other error's cause, not its code or details.
   */
  public VfsError(VfsError error) {
    super(ErrorCode.ERROR_IN_UNDERLYING_FILESYSTEM);
    Throwable cause = error.getCause();
    if (cause != null) {
      this.initCause(error.getCause());
    }
  }

  public VfsError(Throwable exception) {
    super(ErrorCode.ERROR_IN_UNDERLYING_FILESYSTEM);
    this.initCause(exception);
  }

  public IOException toIOException() {
    if (getCause() != null) {
      // Rethrowing the cause lets the catch clauses sort it: an IOException is returned as it is,
      // and anything else is wrapped.
      try {
        throw getCause();
      } catch (IOException e) {
        return e;
      } catch (Throwable e) {
        return new IOException(e);
      }
    } else {
      return new IOException(this);
    }
  }

  @Override
  public String getMessage() {
    String message = super.getMessage();
    if (getCause() != null) {
      // The cause's message is appended with no separator.
      message += getCause().getMessage();
    }
    return message;
  }

  public boolean isRemoteServiceError() {
    return false;
  }
}
