/*
 * Iterates over query results in blocks. hasNext fetches a block whenever the current one is used
 * up, next hands out its rows, and the offset advances by the number of rows read. A subclass can
 * change where the results end by overriding isLastBlock.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import com.jalretia.lib.Error.UnableToObtainDBConnectionError;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Reads query results a block of rows at a time at increasing offsets. Each block is parsed into
 * memory and the executor is closed before the rows are handed out, so no connection is held while
 * the caller works on them. A block with fewer rows than the block size is the last one.
 */
public class DbPrefetchIterator<T> implements Iterator<T>
{
  private final QueryExecutor      mExecutor;
  private final ResultSetParser<T> mResultSetParser;
  private final int                mQueryBlockSize;
  private final List<T>            mBlock;
  private       int                mPosition;
  /**
   * Offset of the next query, which is the total number of rows read so far.
   */
  private       int                mStart;
  /**
   * Set once the results have ended or a query has failed. After that, hasNext only reports what
   * is left in memory.
   */
  private       boolean            mLastBlockRead;

  public DbPrefetchIterator(
    QueryExecutor executor,
    ResultSetParser<T> parser,
    int queryBlockSize
  )
  {
    mExecutor = executor;
    mResultSetParser = parser;
    mQueryBlockSize = queryBlockSize;
    mBlock = new ArrayList<T>(queryBlockSize);
    mPosition = 0;
    mStart = 0;
    mLastBlockRead = false;
  }

  /**
   * True when a block of the given number of rows ends the results.
   */
  protected boolean isLastBlock(int rowsRead)
  {
    return rowsRead < mQueryBlockSize;
  }

  private void fetchBlock()
  {
    mBlock.clear();
    mPosition = 0;
    try
    {
      ResultSet resultSet = mExecutor.executeQuery(mStart, mQueryBlockSize);
      try
      {
        // Stops at the block size even if the result set holds more rows, so a block never exceeds
        // the size the offsets assume.
        while( mBlock.size() < mQueryBlockSize && resultSet.next() )
        {
          mBlock.add(mResultSetParser.readFromResultSet(resultSet));
        }
      }
      finally
      {
        resultSet.close();
      }
    }
    catch( SQLException | UnableToObtainDBConnectionError ex )
    {
      // A failure ends the iteration. The error is rethrown as NoSuchElementException, wrapping
      // the cause, so it reaches the caller of hasNext or next through the Iterator interface.
      mLastBlockRead = true;
      NoSuchElementException newEx = new NoSuchElementException("SQL Query Failed");
      newEx.initCause(ex);
      throw newEx;
    }
    finally
    {
      // The executor is closed after every block, whether the query succeeded or failed.
      mExecutor.close();
    }
    mStart += mBlock.size();
    // With a block size of 100 and 250 rows, the blocks hold 100, 100 and 50 rows, and the 50 ends
    // the results. With exactly 200 rows, a third query returns 0 rows and ends them.
    mLastBlockRead = isLastBlock(mBlock.size());
  }

  @Override
  public boolean hasNext()
  {
    // Loops rather than fetching once, so a fetched block with no rows is followed by another
    // check of the last-block flag.
    while( mPosition >= mBlock.size() )
    {
      if( mLastBlockRead )
      {
        return false;
      }
      fetchBlock();
    }
    return true;
  }

  @Override
  public T next()
  {
    if( !hasNext() )
    {
      throw new NoSuchElementException("No more items");
    }
    return mBlock.get(mPosition++);
  }

  @Override
  public void remove()
  {
    throw new UnsupportedOperationException("Remove unsupported");
  }
}
