/*
 * SQL script error for a script that was not found at the given path.
 */
package com.jalretia.lib.Error;

public class UnableToFindSQLScriptError extends SQLScriptError
{
  public UnableToFindSQLScriptError(String path)
  {
    super(ErrorCode.UNABLE_TO_FIND_SQL_SCRIPT);
    setDetail("path", path);
  }
}
