/*
 * Subclasses put their work in execute(Connection). The no-argument execute gets a connection from
 * DbHandler, runs the work, and closes the connection whether the work returns or throws.
 */
package com.jalretia.newchat.db.sql;

import com.jalretia.newchat.db.DbHandler;
import com.jalretia.newchat.exceptions.ChatDbException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Runs a piece of work on one pooled connection, which is closed (given back) afterwards.
 */
public abstract class SqlClosure<T>
{
  private final DbHandler mDbHandler;

  public SqlClosure(DbHandler dbHandler)
  {
    mDbHandler = dbHandler;
  }

  public abstract T execute(Connection connection) throws ChatDbException;

  public T execute() throws ChatDbException
  {
    Connection connection;
    try
    {
      connection = mDbHandler.getConnection();
    }
    catch (SQLException e)
    {
      // A failure to get a connection becomes a ChatDbException with the SQLException as cause,
      // and the work never runs.
      ChatDbException newEx = new ChatDbException("Unable to obtain a connection: " + e.getMessage());
      newEx.initCause(e);
      throw newEx;
    }
    try
    {
      return execute(connection);
    }
    finally
    {
      try
      {
        // Errors on close are dropped, so they never replace the work's result or its exception.
        connection.close();
      }
      catch (SQLException ignore)
      {
      }
    }
  }
}
