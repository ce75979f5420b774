/*
 * Stores and reads daily quota snapshots for one month in a binary file under the admin log path,
 * with one file per month. Each call to appendUserQuotaUsage adds one record at the end of the
 * file. Reading goes through initialize, then repeated getNextQuotaUsageData calls, then close,
 * and the open DataInputStream is held between those calls. Records carry no field tags or lengths
 * beyond the counts, so the writer and the reader must keep exactly the same field order.
 */
package com.jalretia.admin.quotausage;

import com.jalretia.admin.UserQuotaUsage;
import com.jalretia.admin.properties.AdminProperties;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.blockingfs.BlockingFS;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class RealDataSource implements QuotaUsageDataSource
{
    /**
     * Monthly data file, resolved once from the month given to the constructor; all reads and
     * appends go to it.
     */
    private final File    mQuotaUsageDataFile;
    private final Date    mMonth;
    /**
     * Set only by initialize, and getNextQuotaUsageData reads through it, so initialize must be
     * called first.
     */
    private DataInputStream mDataInputStream = null;
    private InputStream mFileInputStream;

    public RealDataSource(AdminProperties adminProperties, Date month)
    {
        BlockingFS blockingFS = new BlockingFS(new AbsolutePath(adminProperties.getAdminLogPath()));

        mMonth = month;
        // Resolved against the admin log path root, so each month maps to a file directly under
        // that directory, named as in getQuotaDataFilePath.
        mQuotaUsageDataFile = blockingFS.getRoot().resolveFile(getQuotaDataFilePath(month));
    }

    @Override
    public Date getMonth()
    {
        return mMonth;
    }

    @Override
    public boolean createParentDirectory() throws VfsError
    {
        if (!mQuotaUsageDataFile.getParent().exists().syncAndGet())
        {
            mQuotaUsageDataFile.getParent().create();
            return true;
        }
        return true;
    }

    @Override
    public void initialize() throws VfsError
    {
        if (!createParentDirectory())
        {
            throw new VfsError(new IOException("Unable to create directory to contain quota usage data"));
        }

        // Opens the file for reading from its start; the record cursor lives in this stream until
        // close.
        mFileInputStream = mQuotaUsageDataFile.openInputStreamWrapper();
        mDataInputStream = new DataInputStream(mFileInputStream);
    }

    @Override
    public void close()
    {
        // Closing the DataInputStream also closes the file stream it wraps; closeQuietly ignores
        // null and swallows IOException, so close can be called before initialize.
        IOUtils.closeQuietly(mDataInputStream);
    }

    @Override
    public ZxPair<Date, QuotaUsageData> getNextQuotaUsageData() throws IOException
    {
        Date day = new Date(mDataInputStream.readLong());

        int quotaListSize = mDataInputStream.readInt();
        List<UserQuotaUsage> quotaUsageList = new ArrayList<UserQuotaUsage>();

        for (int i=0; i<quotaListSize; ++i)
        {
            String name = mDataInputStream.readUTF();
            String id = mDataInputStream.readUTF();
            long limit = mDataInputStream.readLong();
            long used = mDataInputStream.readLong();

            // The file stores limit before used, but the constructor takes used before limit; the
            // reads above follow the file order.
            UserQuotaUsage qu = new UserQuotaUsage(name, id, used, limit);
            quotaUsageList.add(qu);

        }

        Map<String,DomainData> domainData = new HashMap<String,DomainData>();
        int domainDataMapSize = mDataInputStream.readInt();

        for (int i=0;i<domainDataMapSize;++i)
        {
            DomainData singleDomainData = new DomainData();

            String domainName = mDataInputStream.readUTF();
            singleDomainData.calendarResources = mDataInputStream.readLong();
            singleDomainData.systemResources = mDataInputStream.readLong();
            singleDomainData.maxAccountsOnDomain = mDataInputStream.readLong();
            singleDomainData.totAccountsOnDomain = mDataInputStream.readLong();
            singleDomainData.totAccountsWithUnlimitedSpace = mDataInputStream.readLong();
            singleDomainData.totAvailableSpaceOnDomain = mDataInputStream.readLong();
            singleDomainData.totUsedSpaceOnDomain = mDataInputStream.readLong();
            singleDomainData.totUsedSpaceOnDomainByUnlimitedUsers = mDataInputStream.readLong();

            domainData.put(domainName, singleDomainData);
        }

        return new ZxPair<Date, QuotaUsageData>(day,
                                                      new QuotaUsageData(quotaUsageList,
                                                                              domainData));
    }

    @Override
    public void appendUserQuotaUsage(Date day, QuotaUsageData quotaUsageData) throws VfsError, IOException
    {
        DataOutputStream dos = null;
        try
        {
            if (!createParentDirectory())
            {
                throw new VfsError(new IOException("Unable to create directory to contain quota usage data"));
            }

            // Opening the output at the current size appends after the existing records, and a
            // missing file starts at offset zero. Example: a file holding one record of 500 bytes
            // gets the next record written from byte 500.
            long currentSize = mQuotaUsageDataFile.exists().syncAndGet() ? mQuotaUsageDataFile.size().syncAndGet() : 0L;
            dos = new DataOutputStream(
                            mQuotaUsageDataFile.openOutputStreamWrapper(currentSize));

            dos.writeLong(day.getTime());

            // A null user list is written as count zero, so the reader rebuilds it as an empty
            // list, not as null.
            if (quotaUsageData.quotaUsageList != null)
            {
                int quotaListSize = quotaUsageData.quotaUsageList.size();
                dos.writeInt(quotaListSize);

                for (int i = 0; i < quotaListSize; ++i)
                {
                    UserQuotaUsage qu = quotaUsageData.quotaUsageList.get(i);

                    // writeUTF stores a two-byte length followed by modified UTF-8, and throws
                    // UTFDataFormatException for a string whose encoding exceeds 65535 bytes.
                    dos.writeUTF(qu.getName());
                    dos.writeUTF(qu.getId());
                    dos.writeLong(qu.getLimit());
                    dos.writeLong(qu.getUsed());
                }
            }
            else
            {
                dos.writeInt(0);
            }

            if (quotaUsageData.domainData != null)
            {
                int domainDataMapSize = quotaUsageData.domainData.size();
                dos.writeInt(domainDataMapSize);

                // Domains are written in key set order; the reader puts them back into a HashMap,
                // so their order carries no meaning.
                for (String domainName : quotaUsageData.domainData.keySet())
                {
                    DomainData domainData = quotaUsageData.domainData.get(domainName);
                    dos.writeUTF(domainName);
                    dos.writeLong(domainData.calendarResources);
                    dos.writeLong(domainData.systemResources);
                    dos.writeLong(domainData.maxAccountsOnDomain);
                    dos.writeLong(domainData.totAccountsOnDomain);
                    dos.writeLong(domainData.totAccountsWithUnlimitedSpace);
                    dos.writeLong(domainData.totAvailableSpaceOnDomain);
                    dos.writeLong(domainData.totUsedSpaceOnDomain);
                    dos.writeLong(domainData.totUsedSpaceOnDomainByUnlimitedUsers);
                }
            }
            else
            {
                dos.writeInt(0);
            }

        }
        finally
        {
            // Closing in finally flushes and releases the file even when a write throws; any
            // IOException raised by the close itself is swallowed.
            IOUtils.closeQuietly(dos);
        }
    }

    public File getFile()
    {
        return mQuotaUsageDataFile;
    }

    public String getQuotaDataFilePath(Date date)
    {
        // Formats the month in the default time zone as four-digit year, underscore and two-digit
        // month, then adds the .qt extension, so every day of one month maps to the same file.
        return new SimpleDateFormat("yyyy_MM").format(date) + ".qt";
    }
}
