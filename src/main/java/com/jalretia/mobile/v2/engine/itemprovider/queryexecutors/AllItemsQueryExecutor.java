/*
 * Pages through the id, modification sequence and date of every item in a mailbox's item table,
 * filtered only by mailbox id. The connection and statement are opened lazily on the first
 * executeQuery and reused across pages until close. close discards both, so a later call opens new
 * ones.
 */
package com.jalretia.mobile.v2.engine.itemprovider.queryexecutors;

import com.jalretia.lib.Error.UnableToObtainDBConnectionError;
import com.jalretia.mobile.v2.engine.itemprovider.QueryExecutor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraDatabase;

public class AllItemsQueryExecutor implements QueryExecutor
{
  private final ZimbraDatabase.ConnectionProvider      mConnectionProvider;
  private final Mailbox mMailbox;
  private       Connection mConnection  = null;
  private       PreparedStatement mStatement = null;

  public AllItemsQueryExecutor(
      ZimbraDatabase.ConnectionProvider connectionProvider,
      Mailbox mailbox
  )
  {
    mConnectionProvider = connectionProvider;
    mMailbox = mailbox;
  }

  @Override
  public ResultSet executeQuery(int start, int size) throws
      SQLException,
      UnableToObtainDBConnectionError
  {
    if( mConnection == null )
    {
      mConnection = mConnectionProvider.getConnection();
    }
    if( mStatement == null )
    {
      mStatement = mConnection.prepareStatement(
          "SELECT id, mod_metadata, date FROM " + ZimbraDatabase.getItemTableName(mMailbox) +
              " WHERE mailbox_id=? LIMIT ?,?"
      );
    }
    // All three placeholders are rebound on each call, including the mailbox id. The query has no
    // ORDER BY, so which rows fall in each page depends on the order the database returns them in.
    int pos = 1;
    mStatement.setInt(pos++, mMailbox.getId());

    // start is the zero-based row offset and size the maximum row count for LIMIT offset,count.
    // For example, start 2000 and size 1000 return rows 2001 to 3000.
    mStatement.setInt(pos++, start);
    mStatement.setInt(pos++, size);

    return mStatement.executeQuery();
  }

  @Override
  public void close()
  {
    // Close failures are ignored so that both fields end up null whatever happens.
    if( mConnection != null )
    {
      try
      {
        mConnection.close();
      }
      catch( ZimbraException e )
      {
        // ignored on close
      }
      mConnection = null;
    }
    if( mStatement != null )
    {
      try
      {
        mStatement.close();
      }
      catch( SQLException e )
      {
        // ignored on close
      }
      mStatement = null;
    }
  }
}
