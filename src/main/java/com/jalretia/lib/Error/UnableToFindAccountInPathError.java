/*
 * Error for an account missing from a given path, recording the account and the path.
 */
package com.jalretia.lib.Error;

public class UnableToFindAccountInPathError extends ZxError
{
  public UnableToFindAccountInPathError(String account, String path)
  {
    super(ErrorCode.UNABLE_TO_FIND_BACKUP_IN_PATH);
    setDetail("account", account);
    setDetail("path", path);
  }
}
