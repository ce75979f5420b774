/*
 * Signals an SQL script that could not be read, carrying its path as the "path" detail.
 */
package com.jalretia.lib.Error;

public class UnableToReadSQLScriptError extends SQLScriptError
{
  public UnableToReadSQLScriptError(String path)
  {
    super(ErrorCode.UNABLE_TO_READ_SQL_SCRIPT);
    setDetail("path", path);
  }
}
