/*
 * Pages through a query result in fixed-size blocks, parsing each row with a ResultSetParser and
 * handing items out one at a time. A small state machine holds the position: InitialState runs the
 * next block query, IteratingState reads one row ahead so a parsed item is always waiting, and
 * OnlyOneRemaining hands out a block's last row before loading resumes. A block shorter than the
 * block size ends iteration without another query. SQL failures surface as NoSuchElementException
 * with the original cause attached.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import com.jalretia.lib.Error.UnableToObtainDBConnectionError;
import com.jalretia.lib.log.ZELog;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;

public class DbIterator<T> implements Iterator<T> {
    /**
     * Each state answers hasNext and next and may replace mState, so the outer iterator only
     * delegates.
     */
    private interface State<T> {
        boolean hasNext();
        T next() throws NoSuchElementException;
    }

    // Loads the next block of rows; stops when the previous block was not full
    private class InitialState implements State<T> {
        /**
         * Returns false without querying when the previous block came back short of
         * mQueryBlockSize. Otherwise it queries from mStart, moves mStart forward one block, and
         * pre-reads the first row into mNextItemInfo, counting it in mReadItemInfo.
         */
        private boolean initialize() throws ZimbraException, SQLException {
            if(mReadItemInfo < mQueryBlockSize) {
                return false;
            }

            try {
                // The connection error is logged and rewrapped as SQLException, so it is reported
                // like any other query failure.
                mResultSet = mExecutor.executeQuery(mStart, mQueryBlockSize);
            } catch (UnableToObtainDBConnectionError ex) {
                ZELog.mobile.err(Utils.exceptionToString(ex));
                throw new SQLException(ex);
            }

            // Example with block size 1000 and 2500 rows: queries run at offsets 0, 1000 and 2000.
            // The third block yields 500 rows, so 500 < 1000 stops iteration without a fourth
            // query. With exactly 2000 rows, the query at 2000 returns no row and initialize
            // returns false.
            mStart += mQueryBlockSize;
            mReadItemInfo = 0;

            boolean next = mResultSet.next();
            if(next) {
                mReadItemInfo = 1;
                mNextItemInfo = mResultSetParser.readFromResultSet(mResultSet);
            }
            return next;
        }

        /**
         * hasNext does the loading because it must know whether a row exists. On success it
         * switches to IteratingState, which answers true since a parsed row is waiting.
         */
        @Override
        public boolean hasNext() {
            try {
                boolean initialize = initialize();
                if (!initialize) {
                    return false;
                } else {
                    mState = new IteratingState();
                    return mState.hasNext();
                }
            } catch (Exception ex) {
                NoSuchElementException newEx = new NoSuchElementException("SQL Query Failed");
                newEx.initCause(ex);
                throw newEx;
            }
        }

        @Override
        public T next() throws NoSuchElementException {
            try {
                boolean initialize = initialize();
                if (!initialize) {
                    throw new NoSuchElementException("No more items");
                } else {
                    mState = new IteratingState();
                    return mState.next();
                }
            } catch (Exception ex) {
                NoSuchElementException newEx = new NoSuchElementException("SQL Query Failed");
                newEx.initCause(ex);
                throw newEx;
            }
        }
    }

    /**
     * In this state mNextItemInfo always holds a parsed row not yet returned, which is why hasNext
     * can answer true unconditionally.
     */
    private class IteratingState implements State<T> {
        @Override
        public boolean hasNext() {
            return true;
        }

        @Override
        public T next() throws NoSuchElementException {
            try {
                // Returns the held item and parses the newly reached row to hold next. When the
                // block has no further row, the held item is the block's last, and
                // OnlyOneRemaining hands it out.
                boolean next = mResultSet.next();
                if (next) {
                    T temp = mNextItemInfo;
                    mNextItemInfo = mResultSetParser.readFromResultSet(mResultSet);
                    mReadItemInfo++;
                    return temp;
                } else {
                    mState = new OnlyOneRemaining();
                    return mState.next();
                }
            } catch (SQLException ex) {
                NoSuchElementException newEx = new NoSuchElementException("SQL Query Failed");
                newEx.initCause(ex);
                throw newEx;
            }
        }
    }

    // Returns the already parsed last row of the block, then goes back to loading
    private class OnlyOneRemaining implements State<T> {

        @Override
        public boolean hasNext() {
            return true;
        }

        @Override
        public T next() throws NoSuchElementException {
            // Switching back to InitialState before returning lets the next call decide from
            // mReadItemInfo whether another block exists.
            mState = new InitialState();
            return mNextItemInfo;
        }
    }

    /**
     * Offset for the next block query; it grows by mQueryBlockSize after each query.
     */
    private int mStart = 0;
    private final QueryExecutor mExecutor;
    private final ResultSetParser<T> mResultSetParser;
    private final int mQueryBlockSize;

    /**
     * Rows read from the current block; a value below the block size marks the block as the last.
     */
    private int mReadItemInfo;
    private ResultSet mResultSet;
    private T mNextItemInfo;
    private State<T> mState;

    public DbIterator(
        QueryExecutor executor,
        ResultSetParser<T> parser,
        int queryBlockSize)
    {
        mExecutor = executor;
        mResultSetParser = parser;
        mQueryBlockSize = queryBlockSize;
        // Starting the count at the block size makes the first initialize run a query instead of
        // reporting an empty result.
        mReadItemInfo = mQueryBlockSize;
        mState = new InitialState();
    }

    @Override
    public boolean hasNext() {
        return mState.hasNext();
    }

    @Override
    public T next() throws NoSuchElementException {
        return mState.next();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Remove unsupported");
    }

    /**
     * Forwards to the executor's close; the iterator holds nothing else to release.
     */
    public void close() {
        mExecutor.close();
    }
}
