/*
 * Builds a pooled JDBC DataSource for the chat database and gives subclasses connection and
 * shutdown handling. A subclass must call init with URL and credentials before getConnection,
 * because the DataSource is only assigned there. init checks that the HSQLDB driver class loads,
 * then wires a DBCP connection pool over DriverManager. shutdown sends SHUTDOWN through a pooled
 * connection, and stop simply calls it.
 */
package com.jalretia.newchat.db;

import com.jalretia.lib.Error.UnableToRegisterDatabaseDriverError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.KeyedObjectPoolFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPoolFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.openzal.zal.Utils;

abstract public class AbstractDbHandler implements DbHandler {

  private DataSource mDataSource;

  /**
   * If the driver class fails to load, the failure is logged and rethrown as
   * UnableToRegisterDatabaseDriverError with the original exception as cause.
   */
  protected void init(String databaseUrl, String username, String password) throws ZxError, SQLException {
    try {
      Class.forName("org.hsqldb.jdbcDriver");
    } catch (Exception e) {
      ZELog.chat.err("Error loading DB Driver: " + Utils.exceptionToString(e));
      ZxError newEx = new UnableToRegisterDatabaseDriverError();
      newEx.initCause(e);
      throw newEx;
    }

    mDataSource = getPoolingDataSource(databaseUrl, username, password);
  }

  public void stop()
  {
    shutdown();
  }

  /**
   * Does nothing here; DbHandlerImpl overrides it to initialise the database.
   */
  public void start()
    throws Service.ServiceStartException
  {
  }

  @Override
  public void shutdown() {
    // SQL errors are only logged as warnings, so shutdown never throws them.
    try {
      Connection con = getConnection();
      Statement statement = con.createStatement();
      statement.execute("SHUTDOWN;");
    } catch (SQLException e) {
      ZELog.chat.warn( "Error shutting down the database: " + Utils.exceptionToString(e) );
    }
  }

  class DriverManagerConnectionFactoryProxy extends DriverManagerConnectionFactory {

    DriverManagerConnectionFactoryProxy(String connectUri, String uname, String passwd) {
      super(connectUri, uname, passwd);
    }

    /**
     * With no connection properties it connects by URL alone when both user and password are null,
     * and with the credentials otherwise; when properties are set they are passed instead.
     */
    @Override
    public Connection createConnection() throws SQLException {
      if (null == _props) {
        if (_uname == null && _passwd == null)
          return DriverManager.getConnection(_connectUri);
        return DriverManager.getConnection(_connectUri, _uname, _passwd);
      }
      return DriverManager.getConnection(_connectUri,_props);
    }
  }

  protected DataSource getPoolingDataSource(String url, String user, String password) {
    ConnectionFactory cf = new DriverManagerConnectionFactoryProxy(url, user, password);

    // DBCP's PoolableConnectionFactory registers itself as this pool's factory, so
    // factory.getPool() below returns this same pool, filled with connections from cf.
    GenericObjectPool<Connection> connectionPool = new GenericObjectPool<Connection>();
    KeyedObjectPoolFactory<String, Statement> stmtPool = new GenericKeyedObjectPoolFactory<String, Statement>(null);

    // The arguments after the statement pool factory mean no validation query, connections not
    // read-only, and auto-commit on.
    PoolableConnectionFactory factory =
      new PoolableConnectionFactory(cf, connectionPool, stmtPool, null, false, true);

    return new PoolingDataSource( factory.getPool() );
  }

  @Override
  public Connection getConnection() throws SQLException {
    return mDataSource.getConnection();
  }

  @Override
  public String getLoggerName()
  {
    return "Chat DB Manager";
  }
}
