/*
 * Declares how chat database code obtains JDBC connections and shuts the database down.
 */
package com.jalretia.newchat.db;

import com.jalretia.lib.log.ZELogger;

import java.sql.Connection;
import java.sql.SQLException;

public interface DbHandler extends ZELogger {

  public void shutdown();

  public Connection getConnection() throws SQLException;

}
