/*
 * Base class for per-mailbox processors of blob check results. It holds the database connection,
 * the check operation and the result store. It offers one helper that loads blob records with a
 * SQL query and another that searches local volume directories for an item's files. process() must
 * be overridden, because the base version throws.
 */
package com.jalretia.powerstore;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZELegacyOperationContext;
import com.jalretia.lib.log.ZELog;
import com.jalretia.op.powerstore.ZECheckBlobOperation;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.openzal.zal.Connection;
import org.openzal.zal.StoreVolume;

public abstract class BlobResultProcessor
{
  private final Integer mMboxId;
  private final Connection mConnection;
  protected final ZECheckBlobOperation mOp;
  private final CheckBlobResultStore mCheckBlobResultStore;
  private final StoreAccessorProvider mStoreAccessorProvider;

  public BlobResultProcessor(Integer mboxId,
                             Connection connection,
                             ZECheckBlobOperation operation,
                             CheckBlobResultStore checkBlobResultStore,
                             StoreAccessorProvider storeAccessorProvider)
  {
    mMboxId   = mboxId;
    mConnection = connection;
    mOp = operation;
    mCheckBlobResultStore = checkBlobResultStore;
    mStoreAccessorProvider = storeAccessorProvider;
  }

  protected Integer getMailboxId()
  {
    return mMboxId;
  }

  protected ZELegacyOperationContext getContext()
  {
    return mOp.getContext();
  }

  // Mailbox id modulo 100, with 100 used in place of 0
  protected Integer getMailboxGroup()
  {
    // For example, mailbox 205 is in group 5 and mailbox 200 is in group 100.
    Integer group = getMailboxId() % 100;
    if(group == 0)
    {
      group = 100;
    }

    return group;
  }

  private Connection getConnection()
  {
    return mConnection;
  }

  protected CheckBlobResultStore getCheckBlobResults()
  {
    return mCheckBlobResultStore;
  }

  public void process()
  {
    throw new UnsupportedOperationException("Not implemented!");
  }

  /**
   * The query must return, in this order: item id, volume id, size, mod content, digest and
   * mailbox id. Every row gets the same revision and dumpster flags. The statement is closed even
   * when reading fails, but the connection is left open for the caller.
   */
  protected final ArrayList<BlobInfoFromDb> retrieveBlobInfoFromDb(String query, boolean isRevision, boolean isDumpster) throws SQLException
  {
    ArrayList<BlobInfoFromDb> infos = new ArrayList<BlobInfoFromDb>();

    PreparedStatement stmt = getConnection().prepareStatement(query);
    try
    {
    ResultSet rs = stmt.executeQuery();

    while(rs.next())
    {
      BlobInfoFromDb info = new BlobInfoFromDb(
          rs.getInt(1), // id
          rs.getLong(3), // size
          rs.getInt(4), // mod_content
          rs.getString(5), // digest
          rs.getInt(6), // mailbox_id
          isRevision,
          isDumpster,
          mStoreAccessorProvider.get(String.valueOf(rs.getShort(2))));
      infos.add(info);
    }
    }
    finally
    {
      // Closing the statement also closes its result set.
      stmt.close();
    }

    return infos;
  }

  /**
   * Scans every non-index volume whose store type is LOCAL. Only those are searched, because
   * java.io.File reads the directories directly. Within each volume it looks in every subdirectory
   * of the blob's mailbox directory for files of the same item. Any mod content matches.
   */
  protected ArrayList<BlobInfoFromPath> retrieveBlobInfoFromFs(AbstractBlobInfo blobToSearch)
  {
    ArrayList<BlobInfoFromPath> infos = new ArrayList<BlobInfoFromPath>();
    // For item 42 this matches names such as 42-7.msg.
    FilenameFilter filter = new WildcardFileFilter(blobToSearch.getItemId() + "-*.msg");

    for(StoreVolume volume: StoreVolume.getAll())
    {
      if(volume.getType() != StoreVolume.TYPE_INDEX && StoreType.LOCAL.equals(mStoreAccessorProvider.get(volume.getId()).getType()))
      {
        String mailboxPath = volume.getMailboxDir(blobToSearch.mMboxId, volume.getType());
        File mailboxDirectory = new File(mailboxPath);

        // Volumes without a directory for this mailbox are skipped.
        if(!mailboxDirectory.exists()){
          continue;
        }

        for (String subDirPath: mailboxDirectory.list(DirectoryFileFilter.INSTANCE))
        {
            File dirPath = new File(mailboxPath + File.separator + subDirPath);

            for(String fileFound : dirPath.list(filter))
            {
                String foundFilePath = dirPath.getPath() + File.separator + fileFound;
                try
                {
                    // A path the parser rejects with a ZxError is logged as a warning and left
                    // out, and the scan continues.
                    BlobInfoFromPath info = ZEPowerstoreUtils.getBlobInfoFromPath(mStoreAccessorProvider, volume.getId(), foundFilePath);
                    infos.add(info);
                }
                catch(ZxError ex)
                {
                    ZELog.powerstore.warn(ex.getMessage());
                }
            }
        }
      }
    }

    return infos;
  }
}
