/*
 * Serves paged reads of the Zimbra IM roster tables. executeQuery lazily opens one database
 * connection and one prepared statement, then reuses both on later calls with a new offset and
 * size. close() releases both and resets them to null, so a later executeQuery opens them again.
 */
package com.jalretia.newchat.db.zimbraim;

import com.jalretia.lib.Error.UnableToObtainDBConnectionError;
import com.jalretia.mobile.v2.engine.itemprovider.QueryExecutor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.openzal.zal.Connection;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraDatabase;

public class AllZimbraIMRelationshipsExecutor implements QueryExecutor
{

  private Connection mConnection = null;
  private PreparedStatement mStatement = null;

  @Override
  public ResultSet executeQuery(int start, int size)
    throws UnableToObtainDBConnectionError, SQLException
  {
    try
    {
      if(mConnection == null)
      {
        mConnection = ZimbraDatabase.legacyGetConnection();
      }
    }
    catch(ZimbraException e)
    {
      // The Zimbra failure becomes the cause of the error type that executeQuery declares.
      UnableToObtainDBConnectionError newEx = new UnableToObtainDBConnectionError();
      newEx.initCause(e);

      throw newEx;
    }
    if (mStatement == null)
    {
      // The LEFT JOIN keeps roster rows that have no group, and for those GroupName comes back
      // null. Only entries with sub = 3 are read.
      mStatement = mConnection.prepareStatement(
        "SELECT jiveRoster.*, jiveRosterGroups.GroupName " +
        "FROM jiveRoster " +
        "LEFT JOIN jiveRosterGroups ON jiveRoster.rosterID = jiveRosterGroups.rosterID " +
        "WHERE jiveRoster.sub = 3 " +
        "LIMIT ?,?"
      );
    }
    // LIMIT ?,? takes the offset first and the row count second; for example, start 50 and size 50
    // return rows 51 to 100.
    mStatement.setInt(1, start);
    mStatement.setInt(2, size);
    return mStatement.executeQuery();
  }

  @Override
  public void close()
  {
    if (mConnection != null)
    {
      try
      {
        mConnection.close();
      }
      catch (ZimbraException e)
      {
      }
      mConnection = null;
    }
    if (mStatement != null)
    {
      try
      {
        mStatement.close();
      }
      catch (SQLException e)
      {
      }
      mStatement = null;
    }
  }
}
