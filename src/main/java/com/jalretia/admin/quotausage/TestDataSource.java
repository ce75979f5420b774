/*
 * Keeps quota records in an in-memory list in place of a file and behaves like the file-based
 * source. Appends add to the end of the list, initialize starts a fresh iterator, and reading past
 * the last record throws EOFException.
 */
package com.jalretia.admin.quotausage;

import com.jalretia.lib.ZxPair;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class TestDataSource implements QuotaUsageDataSource
{
    private List<ZxPair<Date, QuotaUsageData>> mList     = null;
    private final Date                                               mMonth;
    private Iterator<ZxPair<Date, QuotaUsageData>>                   mIterator = null;

    public TestDataSource(Date month)
    {
        mMonth = month;
        mList = new ArrayList<ZxPair<Date, QuotaUsageData>>();
    }

    @Override
    public Date getMonth()
    {
        return mMonth;
    }

    @Override
    public boolean createParentDirectory()
    {
        return true;
    }

    @Override
    public void initialize()
    {
        // Each call restarts reading from the first record; an append made after this makes the
        // iterator's next call throw ConcurrentModificationException.
        mIterator = mList.iterator();
    }

    @Override
    public void close()
    {
        mIterator = null;
    }

    @Override
    public ZxPair<Date, QuotaUsageData> getNextQuotaUsageData() throws IOException
    {
        if (!mIterator.hasNext())
        {
            // Gives the same end signal as a DataInputStream at end of file, so callers can read
            // until EOFException with either source.
            throw new EOFException();
        }

        return mIterator.next();
    }

    @Override
    public void appendUserQuotaUsage(Date day, QuotaUsageData quotaUsageData) throws IOException
    {
        mList.add(new ZxPair<Date, QuotaUsageData>(day, quotaUsageData));
    }
}
