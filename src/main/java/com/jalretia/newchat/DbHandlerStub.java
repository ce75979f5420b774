/*
 * Implements DbHandler with no database behind it: shutdown does nothing, and every connection
 * request fails with an unchecked RuntimeException rather than SQLException.
 */
package com.jalretia.newchat;

import com.jalretia.newchat.db.DbHandler;

import java.sql.Connection;
import java.sql.SQLException;

public class DbHandlerStub implements DbHandler {

  @Override
  public void shutdown() {
    // nop
  }

  @Override
  public Connection getConnection() throws SQLException {
    throw new RuntimeException();
  }

  @Override
  public String getLoggerName() {
    return "";
  }

}
