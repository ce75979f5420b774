/*
 * Keeps a persistent per-account map from item ids in a backup to the ids they receive when
 * restored. Keys join the old account id and the old item id as "oldAccountId/oldId"; system ids
 * and ids of the map's own account are never stored and resolve to themselves. The map is loaded
 * from the account's "id_mapper" file, changed through add and addDirectory, and written back by
 * flush only when modified. Directories restored in this run are tracked separately in memory and
 * never persisted.
 */
package com.jalretia.backup;

import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToCreateDirectoryError;
import com.jalretia.lib.Error.UnableToReadMapError;
import com.jalretia.lib.Error.UnableToWriteFileError;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.log.ZELogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Utils;
import org.openzal.zal.lib.ZimbraVersion;

public class ZEBackupMap implements ZELogger
{
  @Override
  public String getLoggerName() {return "Backup Internal Mapper";}

  private File mStoreFile;
  private HashMap<String, Integer> mContainer = new HashMap<String, Integer>();
  private boolean mModified;
  private String mZimbraId;

  /**
   * Holds the "oldAccountId/oldId" keys of directories added during this run; this set is neither
   * loaded nor flushed.
   */
  private final Set<String> mRestoredDirectories;

  public ZEBackupMap(String path, String zimbraId) throws OperationBlockingError
  {
    // The file sits under the folder ZEBAccount.getPath gives for this account id.
    mStoreFile = new File(ZEBAccount.getPath(path, zimbraId)+"/id_mapper");
    mModified = false;
    mZimbraId = zimbraId;
    mRestoredDirectories = new HashSet<String>();
    if( mStoreFile.exists() )
    {
      try
      {
        FileInputStream fileInputStream = new FileInputStream(mStoreFile);
        ObjectInputStream obj = new ObjectInputStream(fileInputStream);
        mContainer = (HashMap)obj.readObject();
        obj.close();
        fileInputStream.close();
      }
      catch(Exception ex)
      {
        OperationBlockingError newEx = new UnableToReadMapError(mStoreFile.getAbsolutePath());
        newEx.initCause(ex);
        throw newEx;
      }
    }
  }
  
  public HashMap<String, Integer> getMap()
  {
	  return mContainer;
  }

  public void add(String oldAccountId, int oldId, int newId)
  {
    // System ids and ids of the own account are not stored
    if( oldId > Mailbox.getHighestSystemId() && !oldAccountId.equals(mZimbraId) )
    {
      mContainer.put(oldAccountId+"/"+oldId, newId);
      mModified = true;
    }
  }

  public void addDirectory(String oldAccountId, int oldId, int newId) {
    // Recorded even when add below skips the id, so hasDirectory can be true for a system id.
    mRestoredDirectories.add(oldAccountId+"/"+oldId);
    add(oldAccountId,oldId,newId);
  }

  public boolean has(String oldAccountId, int oldId)
  {
    // Returns true without looking whenever the id is one that add would not store, because
    // resolve maps such ids to themselves.
    return (oldId > Mailbox.getHighestSystemId() && !oldAccountId.equals(mZimbraId)) ? mContainer.containsKey(oldAccountId+"/"+oldId) : true;
  }

  public boolean hasDirectory(String oldAccountId, int oldId) {
    return mRestoredDirectories.contains(oldAccountId+"/"+oldId);
  }

  public @Nullable Integer resolve(String oldAccountId, int oldId)
  {
    // From version 7 on, id 12 is mapped to 16
    if(ZimbraVersion.current.isAtLeast(7) && oldId == 12){
      return 16;
    }
    if( oldId > Mailbox.getHighestSystemId() && !oldAccountId.equals(mZimbraId) ) {
      Integer res = mContainer.get(oldAccountId+"/"+oldId);
      if( res == null ) {
        ZELog.backup.debug(this,"cannot map oldId:"+oldAccountId+"/"+oldId);
        // Unlike the external map, an unmapped id gives null here, so callers must handle a
        // missing mapping.
        return null;
      }
      return res;
    }
    else
    {
      return oldId;
    }
  }

  public void flush() throws OperationBlockingError
  {
    if( !mModified )
    {
      return;
    }

    // Create folder if it doesn't exist
    try
    {
      mStoreFile.getParentFile().mkdirs();
    }
    catch(Exception ex)
    {
      OperationBlockingError newEx = new UnableToCreateDirectoryError(mStoreFile.getParentFile().getAbsolutePath());
      newEx.initCause(ex);
      throw newEx;
    }

    BufferedOutputStream fileOutputStream = null;
    ObjectOutputStream objOutputStream = null;
    try
    {
      // Wraps the file stream in a 512 KiB buffer for the serialized map.
      fileOutputStream = new BufferedOutputStream(new FileOutputStream(mStoreFile), 512*1024);
      objOutputStream = new ObjectOutputStream(fileOutputStream);
      objOutputStream.writeObject(mContainer);
        fileOutputStream.flush();
    }
    catch(Exception ex)
    {
      OperationBlockingError newEx = new UnableToWriteFileError(mStoreFile.getAbsolutePath());
      newEx.initCause(ex);
      throw newEx;
    }
    finally
    {
      try
      {
        if (objOutputStream != null)
        {
          objOutputStream.close();
        }
          if (fileOutputStream != null)
        {
          fileOutputStream.close();
        }
      }
      catch(Exception ex)
      {
      }
    }
    // Cleared only after the write succeeded; errors while closing are ignored.
    mModified = false;
  }

  public String dumpToLog()
  {
    StringBuilder sb = new StringBuilder();
    try
    {
      for( String key : mContainer.keySet() )
      {
        // Writes one "key => value" line per entry; an error part way through is logged and the
        // text built so far is returned.
        sb.append(key).append(" => ").append(mContainer.get(key)).append("\n");
      }
    }
    catch(Exception ex)
    {
      ZELog.backup.warn(Utils.exceptionToString(ex));
    }
    return sb.toString();
  }

  public static final void main(String[] args) throws Exception
  {
    // Reads the map for the path given as the first argument, with a null account id, and prints
    // every entry.
    ZEBackupMap map = new ZEBackupMap(args[0],null);
    for( String key : map.mContainer.keySet() )
    {
      System.out.println(" "+key+" => "+map.mContainer.get(key));
    }
  }
}
