package com.jalretia.newchat.db.migration;

import java.sql.Connection;
import java.sql.SQLException;

public class LegacyDbHandlerStub implements LegacyDbHandler
{
  @Override
  public void shutdown() {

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
