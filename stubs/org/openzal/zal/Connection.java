// Stand-in for the host mail server's API (org.openzal.zal): a database connection of the host (wraps JDBC).
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.exceptions.ZimbraException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Host connections do not auto-commit: writes last once commit() is called, close() drops the rest.
 */
public class Connection
{
  @NotNull private final java.sql.Connection mConnection;

  public Connection(@NotNull java.sql.Connection connection)
  {
    mConnection = connection;
  }

  @NotNull
  public java.sql.Connection getSqlConnection()
  {
    return mConnection;
  }

  public PreparedStatement prepareStatement(String sql) throws SQLException
  {
    return mConnection.prepareStatement(sql);
  }

  public void commit()
  {
    try
    {
      mConnection.commit();
    }
    catch (SQLException e)
    {
      throw new ZimbraException("commit failed: " + e.getMessage(), e);
    }
  }

  public void rollback()
  {
    try
    {
      mConnection.rollback();
    }
    catch (SQLException e)
    {
      throw new ZimbraException("rollback failed: " + e.getMessage(), e);
    }
  }

  public void setTransactionIsolation(int level)
  {
    try
    {
      mConnection.setTransactionIsolation(level);
    }
    catch (SQLException e)
    {
      throw new ZimbraException("cannot set transaction isolation: " + e.getMessage(), e);
    }
  }

  public void close()
  {
    try
    {
      if (!mConnection.isClosed() && !mConnection.getAutoCommit())
      {
        mConnection.rollback();
      }
      mConnection.close();
    }
    catch (SQLException e)
    {
      throw new ZimbraException("close failed: " + e.getMessage(), e);
    }
  }
}
