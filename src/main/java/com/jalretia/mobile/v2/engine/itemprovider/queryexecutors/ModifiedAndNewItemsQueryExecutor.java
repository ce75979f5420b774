/*
 * Pages through items of one type in a mailbox that changed after a given sequence, returning id,
 * modification sequence, date and folder id. The connection and statement are opened lazily on the
 * first call and reused across pages. The mailbox, type and sequence are bound once, at that first
 * call. close releases and clears both.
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

public class ModifiedAndNewItemsQueryExecutor implements QueryExecutor
{
  private final ZimbraDatabase.ConnectionProvider      mConnectionProvider;
  private final Mailbox mMailbox;
  private final byte mType;
  private final int mSequence;
  private       Connection mConnection = null;
  private       PreparedStatement mStatement        = null;

  public ModifiedAndNewItemsQueryExecutor(
      ZimbraDatabase.ConnectionProvider connectionProvider,
      Mailbox mailbox,
      byte type,
      int sequence
  )
  {
    mConnectionProvider = connectionProvider;
    mMailbox = mailbox;
    mType = type;
    mSequence = sequence;
  }

  @Override
  public ResultSet executeQuery(int start, int size) throws
      UnableToObtainDBConnectionError,
      SQLException
  {
    if( mConnection == null )
    {
      mConnection = mConnectionProvider.getConnection();
    }
    if( mStatement == null )
    {
      // mod_metadata>? is strict, so items last changed at exactly the given sequence are left
      // out. For example, sequence 42 returns items at 43 and above, whereas the full-items
      // executor uses >=.
      mStatement = mConnection.prepareStatement(
          "SELECT id, mod_metadata, date, folder_id FROM " +
              ZimbraDatabase.getItemTableName(mMailbox) +
              " WHERE mailbox_id=? AND type=? AND mod_metadata>? LIMIT ?,?"
      );
      int pos = 1;
      mStatement.setInt(pos++, mMailbox.getId());
      mStatement.setByte(pos++, mType);
      mStatement.setInt(pos++, mSequence);
    }
    // Offset and count are rebound on every call as placeholders 4 and 5.
    int pos = 4;
    mStatement.setInt(pos++, start);
    mStatement.setInt(pos++, size);
    return mStatement.executeQuery();
  }

  @Override
  public void close()
  {
    // Each close failure is ignored, so both fields are still cleared and the next executeQuery
    // reopens a connection.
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
