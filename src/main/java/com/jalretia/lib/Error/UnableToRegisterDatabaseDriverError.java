/*
 * Signals a database driver that could not be registered, using the
 * UNABLE_TO_REGISTER_DATABASE_DRIVER code with no details.
 */
package com.jalretia.lib.Error;

public class UnableToRegisterDatabaseDriverError extends ZxError
{
  public UnableToRegisterDatabaseDriverError()
  {
    super(ErrorCode.UNABLE_TO_REGISTER_DATABASE_DRIVER);
  }
}
