/*
 * Runs a query keyed by folder type and sequence and returns the raw ResultSet; callers call close
 * when finished.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import com.jalretia.lib.Error.UnableToObtainDBConnectionError;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface QueryExecutor
{
  ResultSet executeQuery(int folderType, int sequence) throws UnableToObtainDBConnectionError, SQLException;
  void close();
}
