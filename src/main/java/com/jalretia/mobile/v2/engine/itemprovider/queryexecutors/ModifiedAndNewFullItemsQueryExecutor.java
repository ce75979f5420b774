/*
 * Pages through full item rows of a mailbox whose modification sequence is at or above a given
 * value, leaving out a set of item types. The selected column list depends on the running server
 * version. The excluded types are written into the SQL text as literals rather than bound. The
 * connection and statement are made on the first executeQuery and reused until close. So the
 * version columns, type list and sequence are fixed for as long as the statement lives.
 */
package com.jalretia.mobile.v2.engine.itemprovider.queryexecutors;

import com.jalretia.lib.Error.UnableToObtainDBConnectionError;
import com.jalretia.mobile.v2.engine.itemprovider.QueryExecutor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraDatabase;
import org.openzal.zal.lib.ZimbraVersion;

public class ModifiedAndNewFullItemsQueryExecutor implements QueryExecutor
{
  private final ZimbraDatabase.ConnectionProvider      mConnectionProvider;
  private final Mailbox mMailbox;
  private final int mSequence;
  private final Collection<Byte> mIgnoredTypes;
  private       Connection mConnection = null;
  private       PreparedStatement mStatement        = null;

  public ModifiedAndNewFullItemsQueryExecutor(
      ZimbraDatabase.ConnectionProvider connectionProvider,
      Mailbox mailbox,
      int sequence,
      Collection<Byte> ignoredTypes)
  {
    mConnectionProvider = connectionProvider;
    mMailbox = mailbox;
    mSequence = sequence;
    mIgnoredTypes = ignoredTypes;
  }

  public String getFields()
  {
    // Version 8 and later select locator, tag_names and uuid. Earlier versions select volume_id
    // and tags instead and have no uuid column. Readers of the result must expect the column set
    // of the running version.
    if( ZimbraVersion.current.isAtLeast(8))
    {
     return "id, type, parent_id, folder_id, index_id, imap_id, date, size, locator, blob_digest, unread, flags, tag_names, subject, name, metadata, mod_metadata, change_date, mod_content, uuid";
    }
    else
    {
      return "id, type, parent_id, folder_id, index_id, imap_id, date, size, volume_id, blob_digest, unread, flags, tags, subject, name, metadata, mod_metadata, change_date, mod_content";
    }
  }

  /**
   * Builds the NOT IN clause from the ignored types. An empty collection yields an empty string,
   * so no type filter is added. For example, types 5 and 11 give " AND type NOT IN (5,11) ".
   */
  private String getTypeCondition()
  {
    if( mIgnoredTypes.isEmpty() )
    {
      return "";
    }
    String condition = " AND type NOT IN (";
    for( byte type : mIgnoredTypes )
    {
      condition += type + ",";
    }
    // Drops the trailing comma that the loop leaves after the last type.
    condition = condition.substring(0, condition.length() - 1);
    condition += ") ";
    return condition;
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
      // mod_metadata >= includes items whose sequence equals the starting value. The type clause
      // is fixed at the moment the statement is first prepared.
      mStatement = mConnection.prepareStatement(
          "SELECT " + getFields() +
              " FROM " + ZimbraDatabase.getItemTableName(mMailbox) +
              " WHERE mailbox_id = ? AND mod_metadata >= ?" +
              getTypeCondition()+
              " LIMIT ?,?"
      );
      int pos = 1;
      mStatement.setInt(pos++, mMailbox.getId());
      mStatement.setInt(pos++, mSequence);
    }
    // Offset and count are placeholders 3 and 4, because the type clause adds literals and no
    // placeholders.
    int pos = 3;
    mStatement.setInt(pos++, start);
    mStatement.setInt(pos++, size);
    return mStatement.executeQuery();
  }

  @Override
  public void close()
  {
    // Close failures are swallowed so both fields are cleared, and the next executeQuery rebuilds
    // the statement from the current settings.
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
