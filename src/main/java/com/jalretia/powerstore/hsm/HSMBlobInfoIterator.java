/*
 * Pages through blob records stored on one volume for a list of mailboxes, reading each mailbox's
 * mail_item table, then its revision table and, when dumpster items are included, the
 * mail_item_dumpster and revision_dumpster tables. Callers alternate hasNext and next: hasNext
 * runs the query for the current source and offset and keeps its rows in mNextData, and next
 * returns them and moves that source's offset forward. When no source of a mailbox yields rows,
 * the iterator moves to the next mailbox and resets every offset and flag. close releases the
 * connection.
 */
package com.jalretia.powerstore.hsm;

import com.jalretia.lib.Error.RetrievingDataFromDBError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZxPair;
import com.jalretia.op.ZEOperation;
import com.jalretia.powerstore.BlobInfoFromDb;
import com.jalretia.powerstore.StoreAccessor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.openzal.zal.Connection;
import org.openzal.zal.StoreManagerConst;
import org.openzal.zal.exceptions.ZimbraException;

public class HSMBlobInfoIterator {

	private final ZEOperation mOp;
	private final Connection mConnection;
	private final StoreAccessor mStore;

	/**
	 * Row offset of the next mail_item page and the offset of the page last handed out; the three
	 * pairs below do the same for the other tables.
	 */
	private int					 mCurrentIndex = 0;
	private int					 mLastIndex = -1;
	
	private int mCurrentRevisionIndex = 0;
	private int mLastRevisionIndex = -1;
	
	private int					mCurrentDumpsterIndex = 0;
	private int					mLastDumpsterIndex = -1;
	
	private int					mCurrentDumpsterRevisionIndex = 0;
	private int					mLastDumpsterRevisionIndex = -1;
	
	/**
	 * Filled with the mailbox group schema, mailbox id, volume id, offset and page size; only rows
	 * with a blob digest are selected.
	 */
	private final String mSqlTemplate = "SELECT mailbox_id, id, size, mod_content, blob_digest, metadata FROM %s.mail_item WHERE mailbox_id = %d AND "+StoreManagerConst.getVolumeField()+" = %d AND blob_digest IS NOT NULL LIMIT %d,%d;";

	private final String mSqlRevisionTemplate = "SELECT mailbox_id, item_id, size, mod_content, blob_digest, metadata FROM %s.revision WHERE mailbox_id = %d AND "+StoreManagerConst.getVolumeField()+" = %d AND blob_digest IS NOT NULL LIMIT %d,%d;";
	
	private final String mSqlDumpsterTemplate = "SELECT mailbox_id, id, size, mod_content, blob_digest, metadata FROM %s.mail_item_dumpster WHERE mailbox_id = %d AND "+StoreManagerConst.getVolumeField()+" = %d AND blob_digest IS NOT NULL LIMIT %d,%d;";

	private final String mSqlDumpsterRevisionTemplate = "SELECT mailbox_id, item_id, size, mod_content, blob_digest, metadata FROM %s.revision_dumpster WHERE mailbox_id = %d AND "+StoreManagerConst.getVolumeField()+" = %d AND blob_digest IS NOT NULL LIMIT %d,%d;";
	
	public static final int MAX_ITEM_PER_QUERY=100;

	/**
	 * Rows of the latest query keyed by mailbox id; next returns this map itself.
	 */
	private LinkedHashMap<Integer, LinkedList<BlobInfoFromDb>> mNextData = null;
	private Iterator<ZxPair<Integer,Integer>> mMboxIterator;
	
	private final boolean mIncludeDumpster;

	private Integer		mCurrentMbox;
	private Integer		mCurrentMboxGroup;
	
	/**
	 * True while a source may still have rows; a query that returns none clears its flag so later
	 * calls skip that source.
	 */
	private boolean		mLastNextQuery;
	private	boolean		mLastNextRevisionQuery;
	private boolean		mLastNextDumpsterQuery;
	private boolean		mLastNextDumpsterRevisionQuery;
	
	public HSMBlobInfoIterator(Connection conn, List<ZxPair<Integer,Integer>> mailboxIds, StoreAccessor store, boolean includeDumpster) {
		this(null, conn, mailboxIds, store, includeDumpster);
	}

	public HSMBlobInfoIterator(ZEOperation op, Connection conn, List<ZxPair<Integer,Integer>> mailboxIds, StoreAccessor store, boolean includeDumpster) {

		this.mOp = op;

		this.mConnection = conn;
		this.mStore = store;
		this.mMboxIterator = mailboxIds.iterator();
		this.mIncludeDumpster = includeDumpster;

		// An empty list leaves mCurrentMboxGroup null, which makes every query return no rows.
		if (mMboxIterator.hasNext()) {
			
			final ZxPair<Integer,Integer> mboxInfo = mMboxIterator.next();

			this.mCurrentMbox = mboxInfo.first();
			this.mCurrentMboxGroup = mboxInfo.second();
			
		}
		
		resetLastQueryStatuses();
		
		
	}

	public boolean hasNext() throws ZxError {

		// Each failed fetch moves on to the next mailbox, so mailboxes with no matching rows are
		// skipped until one yields data or the list runs out.
		while (!getNext()) {
			
			if (mMboxIterator.hasNext()) {
				
				final ZxPair<Integer,Integer> mboxInfo = mMboxIterator.next();
				
				this.mCurrentMbox = mboxInfo.first();
				this.mCurrentMboxGroup = mboxInfo.second();
				
				resetLastQueryStatuses();
				
			} else
				return false;
			
		}

		return true;
	}

	private boolean getNext() throws ZxError {
		
		if (mCurrentIndex == mLastIndex && mCurrentIndex > 0)
			return true;
		
		if (mCurrentRevisionIndex == mLastRevisionIndex && mCurrentRevisionIndex > 0)
			return true;
		
		if (mIncludeDumpster && mCurrentDumpsterIndex == mLastDumpsterIndex && mCurrentDumpsterIndex > 0)
			return true;
		
		if (mIncludeDumpster && mCurrentDumpsterRevisionIndex == mLastDumpsterRevisionIndex && mCurrentDumpsterRevisionIndex > 0)
			return true;
		
		try {
			
		// Short-circuit order means the first source with rows wins; for example, with 150
		// mail_item rows, pages at offsets 0 and 100 return data, the empty page at 200 clears its
		// flag and the revision query runs at offset 0 in the same call.
		final boolean hasNextData = doNextQuery() || doNextRevisionQuery() 
									|| ( mIncludeDumpster
														&& doNextDumpsterQuery() )
									|| ( mIncludeDumpster
														&& doNextDumpsterRevisionQuery() );

		return hasNextData;
		
		} catch ( SQLException ex) {
			
			// SQL failures are rethrown as the iterator's own error with the SQL exception as its
			// cause.
			final ZxError newEx = new RetrievingDataFromDBError(ex.getMessage());
			newEx.initCause(ex);
			
			throw newEx;
			
		}

	}
	
	/**
	 * Called for each new mailbox so its first query starts at offset 0 in every table.
	 */
	private void resetLastQueryStatuses() {
		
		mLastNextQuery = true;
		mLastNextRevisionQuery = true;
		mLastNextDumpsterQuery = true;
		mLastNextDumpsterRevisionQuery = true;
		mCurrentIndex = 0;
		mLastIndex = -1;
		mCurrentRevisionIndex = 0;
		mCurrentDumpsterIndex = 0;
		mCurrentDumpsterRevisionIndex = 0;
		
		
		mLastRevisionIndex = -1;
		mLastDumpsterIndex = -1;
		mLastDumpsterRevisionIndex = -1;
		
	}

	private boolean doNextQuery() throws SQLException {

		if (mLastNextQuery == false)
			return false;

		mLastNextQuery = doQueryWithTemplate(mSqlTemplate, mCurrentIndex, false, false);

		return mLastNextQuery;

	}
	
	private boolean doNextRevisionQuery() throws SQLException {

		if (mLastNextRevisionQuery == false)
			return false;

		mLastNextRevisionQuery = doQueryWithTemplate(mSqlRevisionTemplate, mCurrentRevisionIndex, true, false);

		return mLastNextRevisionQuery;

	}
	
	private boolean doNextDumpsterQuery() throws SQLException {

		if (mLastNextDumpsterQuery == false)
			return false;

		mLastNextDumpsterQuery = doQueryWithTemplate(mSqlDumpsterTemplate, mCurrentDumpsterIndex, false, true);

		return mLastNextDumpsterQuery;

	}
	
	private boolean doNextDumpsterRevisionQuery() throws SQLException {

		if (mLastNextDumpsterRevisionQuery == false)
			return false;

		mLastNextDumpsterRevisionQuery = doQueryWithTemplate(mSqlDumpsterRevisionTemplate, mCurrentDumpsterRevisionIndex, true, true);

		return mLastNextDumpsterRevisionQuery;

	}

	/**
	 * Runs one page query and stores its rows in mNextData; returns whether any row came back.
	 */
	private boolean doQueryWithTemplate(String queryTemplate, int currentIndex, Boolean isRevision, Boolean isDumpster) throws SQLException {

		// No mailbox was loaded (empty mailbox list), so there is nothing to read.
		if (mCurrentMboxGroup == null)
			return false;

		// Tables live in a per-group schema named mboxgroup plus the group number, so group 3
		// reads mboxgroup3.mail_item.
		final String currentMboxGroup = "mboxgroup" + mCurrentMboxGroup.toString();

		final String sqlQuery = String.format(queryTemplate,
				currentMboxGroup,
				mCurrentMbox,
				Integer.valueOf(mStore.getVolumeId()),
				currentIndex,
				MAX_ITEM_PER_QUERY);

		Boolean hasGetData = false;

		// The map is seeded with the current mailbox, so an empty result still yields a map
		// holding one empty list.
		LinkedHashMap<Integer, LinkedList<BlobInfoFromDb>> blobList = new LinkedHashMap<Integer, LinkedList<BlobInfoFromDb>>();

		blobList.put(mCurrentMbox, new LinkedList<BlobInfoFromDb>());

		final PreparedStatement stmt = mConnection.prepareStatement(sqlQuery);

		final ResultSet rs = stmt.executeQuery();

		while (rs.next()) {

			hasGetData = true;

			final int mailboxId = rs.getInt(1);
			final int itemId = rs.getInt(2);
			final long size = rs.getLong(3);
			final int revision = rs.getInt(4);
			final String blobDigest = rs.getString(5);

			final BlobInfoFromDb blobInfo = new BlobInfoFromDb(itemId,  size, revision, blobDigest, mailboxId, isRevision, isDumpster, mStore);

			// The query filters on the current mailbox id, so each row finds the seeded list.
			final LinkedList<BlobInfoFromDb> itemList = blobList.get(mailboxId);

			itemList.add(blobInfo);

			blobList.put(mailboxId, itemList);

		}

		rs.close();

		stmt.close();

		// Replaced even when no rows came back.
		mNextData = blobList;

		return hasGetData;

	}

	/**
	 * Meant to follow a hasNext that returned true; it advances the offset of the first source
	 * whose flag is still set, which is the source that produced the data, so offset 0 becomes the
	 * last index and the next page starts at 100.
	 */
	public LinkedHashMap<Integer, LinkedList<BlobInfoFromDb>> next() {
		
		if (mLastNextQuery) {
			
			mLastIndex = mCurrentIndex;
			mCurrentIndex += MAX_ITEM_PER_QUERY;
			
		} else if (mLastNextRevisionQuery) {
			
			mLastRevisionIndex = mCurrentRevisionIndex;
			mCurrentRevisionIndex += MAX_ITEM_PER_QUERY;
			
		} else if (mLastNextDumpsterQuery ) {
				
			mLastDumpsterIndex = mCurrentDumpsterIndex;
			mCurrentDumpsterIndex += MAX_ITEM_PER_QUERY;
			
		} else {
			
			mLastDumpsterRevisionIndex = mCurrentDumpsterRevisionIndex;
			mCurrentDumpsterRevisionIndex += MAX_ITEM_PER_QUERY;
			
		}

		return mNextData;
	}
	
	public void close() {
		
		// A ZimbraException from closing the connection is swallowed.
		try {
			mConnection.close();
		} catch (ZimbraException e) {  }
		
	}

}
