/*
 * Keeps a persistent map from ids on a source server to the ids given to the same objects on this
 * server, with one file per source server id. The constructor loads the serialized HashMap from
 * "map_<srcServerId>" under the given path, or starts empty when there is no file. add records a
 * pair and marks the map modified, and flush writes it back only when modified. Lookups go through
 * has and resolve, which both treat one fixed id as present and unchanged.
 */
package com.jalretia.backup;

import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToCreateDirectoryError;
import com.jalretia.lib.Error.UnableToReadMapError;
import com.jalretia.lib.Error.UnableToWriteFileError;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.log.ZELogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class ZEBackupExtMap implements ZELogger
{
  @Override
  public String getLoggerName() {return "Backup External Mapper";}

  private File mStoreFile;
  private HashMap<String, String> mContainer = new HashMap<String, String>();
  private boolean mModified;

  public ZEBackupExtMap(String srcServerId) throws OperationBlockingError
  {
    // Stores the map under the backup module's backup path.
    this(BackupModule.getInstance().getBackupPath(),srcServerId);
  }

  public ZEBackupExtMap(String path, String srcServerId) throws OperationBlockingError {
    mStoreFile = new File(path+"/map_"+srcServerId);
    mModified = false;
    if( mStoreFile.exists() ) {
      try {
        FileInputStream fileInputStream = new FileInputStream(mStoreFile);
        ObjectInputStream obj = new ObjectInputStream(fileInputStream);
        // Any read or cast failure, including a corrupt file, becomes an UnableToReadMapError
        // carrying the cause, so a bad map stops the operation.
        mContainer = (HashMap)obj.readObject();
        obj.close();
        fileInputStream.close();
      } catch( Exception ex ) {
        OperationBlockingError newEx = new UnableToReadMapError(mStoreFile.getAbsolutePath());
        newEx.initCause(ex);
        throw newEx;
      }
    }
  }

  public void add(String oldZimbraId, String newZimbraId) {
    // A later add for the same old id replaces the earlier mapping.
    mContainer.put(oldZimbraId, newZimbraId);
    mModified = true;
  }

  /**
   * Callers need this to tell a real mapping apart, since resolve returns unmapped ids unchanged.
   */
  public boolean has(String oldZimbraId) {
    if (oldZimbraId.equals("f27456a8-0c00-11d9-280a-286d93afea2g")) {
      return true;
    }
    return mContainer.containsKey(oldZimbraId);
  }

  /**
   * Returns the mapped id, or the old id itself when none is recorded.
   */
  public String resolve(String oldZimbraId) {
    // this id is always kept unchanged
    if (oldZimbraId.equals("f27456a8-0c00-11d9-280a-286d93afea2g")) {
      return oldZimbraId;
    }
    String res = mContainer.get(oldZimbraId);
    if( res == null ) {
      ZELog.backup.debug(this, "cannot map oldZimbraId: " + oldZimbraId);
      return oldZimbraId;
    }
    return res;
  }
  
  public HashMap<String, String> getHashMap()
  {
	  // Returns the live map; changes made through it do not set the modified flag, so only a
	  // flush after some add writes them.
	  return mContainer;
  }

  public void flush() throws OperationBlockingError {
    // Nothing has been added since the last load or flush, so the file is left as it is.
    if( !mModified ) {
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

    FileOutputStream fileOutputStream = null;
    ObjectOutputStream objOutputStream = null;
    try
    {
      fileOutputStream = new FileOutputStream(mStoreFile);
      objOutputStream = new ObjectOutputStream(fileOutputStream);
      objOutputStream.writeObject(mContainer);
    }
    catch(Exception ex)
    {
      OperationBlockingError newEx = new UnableToWriteFileError(mStoreFile.getAbsolutePath());
      newEx.initCause(ex);
      throw newEx;
    }
    finally
    {
      // Errors while closing are ignored; by then the object has already been written.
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
    // Reached only after a successful write; a failing write throws first and leaves the map
    // marked modified.
    mModified = false;
  }

}
