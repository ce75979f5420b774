/*
 * Pages through the id, modification sequence and date of items of one type in one folder of a
 * mailbox. Results can be limited to items dated within a recent time window. The connection and
 * prepared statement are created lazily on the first executeQuery and reused for later pages. That
 * means the folder, type and date bound are all fixed at that first call. close releases both and
 * resets the fields, so the next call rebuilds them and recomputes the bound from the clock.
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
import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.ZimbraDatabase;

public class AllItemsInFolderQueryExecutor implements QueryExecutor
{
  private final ZimbraDatabase.ConnectionProvider      mConnectionProvider;
  private final Mailbox mMailbox;
  private final int mFolderId;
  private final byte mType;
  /**
   * Window length in milliseconds, measured back from the clock's current time; zero means no date
   * limit.
   */
  private final long mTimeWindow;
  private final Clock     mClock;
  private       Connection mConnection = null;
  private       PreparedStatement mStatement        = null;


  public AllItemsInFolderQueryExecutor(
      ZimbraDatabase.ConnectionProvider connectionProvider,
      Mailbox mailbox,
      int folderId,
      byte type,
      long timeWindow,
      Clock clock
  )
  {
    mConnectionProvider = connectionProvider;
    mMailbox = mailbox;
    mFolderId = folderId;
    mType = type;
    mTimeWindow = timeWindow;
    mClock = clock;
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
      mStatement = mConnection.prepareStatement(
          "SELECT id, mod_metadata, date FROM " +
              ZimbraDatabase.getItemTableName(mMailbox) +
              " WHERE mailbox_id=? AND folder_id=? AND type=? AND date>=? LIMIT ?,?"
      );
      int pos = 1;
      mStatement.setInt(pos++, mMailbox.getId());
      mStatement.setInt(pos++, mFolderId);
      mStatement.setByte(pos++, mType);

      if( mTimeWindow == 0 )
      {
        // A lower bound of 0 lets every non-negative date through.
        mStatement.setLong(pos++, 0);
      }
      else
      {
        long absoluteTime = mClock.getCurrentTime().getTimeInMillis();
        // Turns the window start from milliseconds into a seconds bound. For example, a current
        // time of 1,700,000,000,000 ms and a window of 86,400,000 ms give (1,700,000,000,000 −
        // 86,400,000) / 1000 = 1,699,913,600.
        long date = (absoluteTime - mTimeWindow) / 1000;
        mStatement.setLong(pos++, date);
      }
    }
    // Offset and row count fill placeholders 5 and 6 on every call, after the four filters bound
    // once above. For example, start 1000 and size 1000 return rows 1001 to 2000 of the result.
    int pos = 5;
    mStatement.setInt(pos++, start);
    mStatement.setInt(pos++, size);
    return mStatement.executeQuery();
  }

  @Override
  public void close()
  {
    // The connection is closed before its statement. Each close failure is swallowed, so both
    // fields are still cleared and a later executeQuery opens fresh ones.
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
