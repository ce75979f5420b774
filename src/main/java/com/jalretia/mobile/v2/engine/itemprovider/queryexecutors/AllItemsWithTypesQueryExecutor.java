/*
 * Pages through every item of a mailbox in ascending id order, returning id, modification
 * sequence, date and type. The connection and statement are created on the first executeQuery and
 * kept for later pages. The mailbox id is bound once, and only the offset and count change per
 * call. close releases and clears both, so the next call starts from a new connection.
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

public class AllItemsWithTypesQueryExecutor implements QueryExecutor
{
  private final ZimbraDatabase.ConnectionProvider      mConnectionProvider;
  private final Mailbox mMailbox;
  private       Connection mConnection = null;
  private       PreparedStatement mStatement        = null;


  public AllItemsWithTypesQueryExecutor(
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
      // Ordering by id gives each offset a fixed place. While the table is unchanged, consecutive
      // pages neither skip nor repeat rows.
      mStatement = mConnection.prepareStatement(
          "SELECT id, mod_metadata, date, type FROM " + ZimbraDatabase.getItemTableName(mMailbox) +
          " WHERE mailbox_id=? ORDER BY id ASC LIMIT ?,?"
      );
      // Bound only when the statement is first prepared; later calls reuse this value.
      mStatement.setInt(1, mMailbox.getId());
    }
    // Offset and count are placeholders 2 and 3. For example, start 0 and size 500 return the 500
    // lowest ids of the mailbox.
    int pos = 2;
    mStatement.setInt(pos++, start);
    mStatement.setInt(pos++, size);
    return mStatement.executeQuery();
  }

  @Override
  public void close()
  {
    // Close failures are swallowed so both resources are dropped and the fields reset.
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
