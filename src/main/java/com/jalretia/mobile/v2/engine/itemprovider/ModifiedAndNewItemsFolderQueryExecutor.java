/*
 * Pages through the ids, mod_metadata and dates of items in one folder and of one type whose
 * mod_metadata exceeds a given sequence. The connection and the prepared statement are opened
 * lazily and reused for every page. close releases both and nulls them, so a later executeQuery
 * opens them again.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import com.jalretia.lib.Error.UnableToObtainDBConnectionError;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraDatabase;

public class ModifiedAndNewItemsFolderQueryExecutor implements QueryExecutor
{
  private final ZimbraDatabase.ConnectionProvider mConnectionProvider;
  private final Mailbox mMailbox;
  private final int     mFolderId;
  private final byte    mType;
  private final int     mSequence;

  private Connection        mConnection = null;
  private PreparedStatement mStatement = null;

  public ModifiedAndNewItemsFolderQueryExecutor(
      ZimbraDatabase.ConnectionProvider connectionProvider,
      Mailbox mailbox,
      int folderId,
      byte type,
      int sequence)
  {
    mConnectionProvider = connectionProvider;
    mMailbox = mailbox;
    mFolderId = folderId;
    mType = type;
    mSequence = sequence;
  }

  @Override
  public ResultSet executeQuery(int start, int size)
      throws UnableToObtainDBConnectionError, SQLException
  {
    // Both resources are created on the first call and kept until close.
    if( mConnection == null )
    {
      mConnection = mConnectionProvider.getConnection();
    }
    if( mStatement == null )
    {
      mStatement = mConnection.prepareStatement(
          "SELECT id, mod_metadata, date " +
              "FROM " + ZimbraDatabase.getItemTableName(mMailbox) + " " +
              "WHERE mailbox_id=? AND folder_id=? AND type=? AND mod_metadata>? LIMIT ?,?"
      );
      // The four fixed parameters are bound once, when the statement is prepared; only the LIMIT
      // values change between pages.
      int pos = 1;
      mStatement.setInt(pos++, mMailbox.getId());
      mStatement.setInt(pos++, mFolderId);
      mStatement.setByte(pos++, mType);
      mStatement.setInt(pos++, mSequence);
    }

    // Parameters 5 and 6 are the LIMIT offset and row count, so start 1000 with size 1000 returns
    // rows 1001 to 2000.
    int pos = 5;
    mStatement.setInt(pos++, start);
    mStatement.setInt(pos++, size);
    return mStatement.executeQuery();
  }

  @Override
  public void close()
  {
    if( mConnection != null )
    {
      // Close errors are swallowed so that both resources are still released and reset.
      try { mConnection.close(); } catch (ZimbraException ex) { }
      mConnection = null;
    }
    if( mStatement != null )
    {
      try { mStatement.close(); } catch (SQLException ex) { }
      mStatement = null;
    }
  }
}
