/*
 * Pages through the rows with a blob digest on one volume across all mailbox group schemas: first
 * each group's mail_item table, then each group's revision table. The caller passes a running
 * start offset, and executeQuery turns it into an offset within the current query. When a page
 * comes back empty, it moves to the next query and retries with the same start. The connection and
 * prepared statement are opened lazily, reused between pages and released by close.
 */
package com.jalretia.op.backup;

import com.jalretia.lib.Error.UnableToObtainDBConnectionError;
import com.jalretia.mobile.v2.engine.itemprovider.QueryExecutor;
import com.jalretia.utils.ResultSetOneResultWrapper;
import com.jalretia.zxcli.utils.EmptyResultSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;

import org.openzal.zal.Connection;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.StoreManagerConst;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraDatabase;

public class BlobsQueryExecutor implements QueryExecutor
{
  /**
   * mail_item aliases id as item_id so both templates yield the same column names for
   * BlobResultParser; %s takes the mboxgroupN schema, and the three parameters are volume id,
   * offset and row count.
   */
  private final String mSqlTemplate                = "SELECT mailbox_id, id AS item_id, size, mod_content, blob_digest FROM %s.mail_item "
                                                     + " WHERE " + StoreManagerConst.getVolumeField() + " = ? AND blob_digest IS NOT NULL LIMIT ?,?;";
  private final String mSqlRevisionTemplate        = "SELECT mailbox_id,       item_id, size, mod_content, blob_digest FROM %s.revision "
                                                     + " WHERE " + StoreManagerConst.getVolumeField() + " = ? AND blob_digest IS NOT NULL LIMIT ?,?;";
  private final ZimbraDatabase.ConnectionProvider mConnectionProvider;
  private final MailboxManager     mMailboxManager;
  private final String             mVolumeIdentifier;
  private final Set<Integer>       mMailboxGroupSet;
  /**
   * The caller's start at which the current query began; subtracting it maps a running offset to
   * one inside that query.
   */
  private       int                mLastStartBeforeChangingQuery;
  private       Connection         mConnection                 = null;
  private       PreparedStatement  mStatement                  = null;
  private       Iterator<Integer>  mMailboxGroupIterator;
  private       boolean            mLoadNextStatement;
  private       boolean            mIteratingOverRevisions;

  private String mCurrentQuery;

  public BlobsQueryExecutor(ZimbraDatabase.ConnectionProvider connectionProvider, MailboxManager mailboxManager, String volumeIdentifier)
  {
    mConnectionProvider = connectionProvider;
    mMailboxManager = mailboxManager;
    mVolumeIdentifier = volumeIdentifier;
    mMailboxGroupSet = mMailboxManager.getMailboxGroupSet();
    mMailboxGroupIterator = mMailboxGroupSet.iterator();
    mIteratingOverRevisions = false;
    mLastStartBeforeChangingQuery = 0;
    mCurrentQuery="";
    mLoadNextStatement = true;
  }

  @Override
  public ResultSet executeQuery(int start, int size) throws UnableToObtainDBConnectionError, SQLException
  {
    if(mMailboxGroupSet.isEmpty()){
      return new EmptyResultSet();
    }
    if(mConnection == null) mConnection = mConnectionProvider.getConnection();
    // A null statement with no pending switch happens after close(): the current query is prepared
    // again and the offset base is kept, so paging resumes in the same table.
    if( mLoadNextStatement || mStatement == null  ){
      // if we have to load again we're gonna replace the base execution start
      if(mLoadNextStatement){
        mCurrentQuery = createNextQuery();
        mLastStartBeforeChangingQuery = start;
      }
      mStatement = mConnection.prepareStatement(mCurrentQuery);
      mStatement.setString(1, mVolumeIdentifier);
      mLoadNextStatement = false;
    }
    // the next stament has to start relatively to the current query
    int realStart = start - mLastStartBeforeChangingQuery;
    // Example with groups {1, 2} and size 100: if group 1's mail_item has 150 rows, starts 0 and
    // 100 read it, and start 200 finds nothing, so group 2 begins with base 200 and offset 0.
    mStatement.setInt(2, realStart);
    mStatement.setInt(3, size);
    ResultSet rs = mStatement.executeQuery();
    // rs is already on its first row when wrapped; each empty query costs one recursive call, so
    // depth stays below twice the number of groups.
    if(!rs.next()){
      if(hasAnotherQuery()){
        mStatement.close();
        mStatement = null;
        mLoadNextStatement = true;
        return executeQuery(start, size);
      } else {
        return new EmptyResultSet();
      }
    }
    return  new ResultSetOneResultWrapper(rs);
  }

  /**
   * More queries remain while groups are left in the current pass or the revision pass has not yet
   * begun.
   */
  private boolean hasAnotherQuery(){
    if(mMailboxGroupIterator.hasNext()) return true;
    if(!mIteratingOverRevisions){
      return true;
    }
    return false;
  }

  private String createNextQuery(){
    if(!hasAnotherQuery()){
      throw new RuntimeException();
    }
    // After the last mail_item group, the iterator restarts for the revision pass; the non-empty
    // check in executeQuery guarantees next() has an element.
    if(!mMailboxGroupIterator.hasNext()){
      mIteratingOverRevisions = true;
      mMailboxGroupIterator = mMailboxGroupSet.iterator();
    }
    String rawQuery = mIteratingOverRevisions ? mSqlRevisionTemplate : mSqlTemplate;
    String currentMboxGroup = "mboxgroup"+mMailboxGroupIterator.next().toString();
    return String.format(rawQuery, currentMboxGroup);
  }

  @Override
  public void close() {
    // Close failures are ignored and both fields are cleared, so a later executeQuery opens a new
    // connection and statement.
    if(mStatement != null){
      try { mStatement.close(); } catch(SQLException ignored){}
      mStatement = null;
    }
    if(mConnection != null){
      try { mConnection.close(); } catch(ZimbraException ignored){}
      mConnection = null;
    }
  }
}
