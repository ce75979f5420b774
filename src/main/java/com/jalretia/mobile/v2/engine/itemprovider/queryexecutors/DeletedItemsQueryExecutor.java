/*
 * Pages through tombstone rows for one item type in a mailbox, starting from a given sequence.
 * Each row gives the deleted ids, the sequence and the date: the same three values TombstoneInfo
 * carries. The connection and statement are opened lazily on the first call and reused. The
 * mailbox, type and sequence are bound then, so later calls only move the page window. close
 * releases both and clears them for reuse.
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

public class DeletedItemsQueryExecutor implements QueryExecutor
{
  private final ZimbraDatabase.ConnectionProvider      mConnectionProvider;
  private final Mailbox mMailbox;
  private final byte mType;
  private final int mSequence;
  private       Connection mConnection = null;
  private       PreparedStatement mStatement        = null;

  public DeletedItemsQueryExecutor(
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
      // sequence>= includes tombstones recorded at the starting sequence itself. For example,
      // sequence 42 returns rows with sequence 42, 43 and up.
      mStatement = mConnection.prepareStatement(
          "SELECT ids, sequence, date  FROM " +
              ZimbraDatabase.getTombstoneTable(mMailbox) +
              " WHERE mailbox_id=? AND type=? AND sequence>=? LIMIT ?,?"
      );
      int pos = 1;
      mStatement.setInt(pos++, mMailbox.getId());
      mStatement.setByte(pos++, mType);
      mStatement.setInt(pos++, mSequence);
    }
    // Offset and count fill placeholders 4 and 5, the only values rebound on each call.
    int pos = 4;
    mStatement.setInt(pos++, start);
    mStatement.setInt(pos++, size);
    return mStatement.executeQuery();
  }

  @Override
  public void close()
  {
    // Each close failure is ignored, so the connection and statement fields are always reset to
    // null.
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
