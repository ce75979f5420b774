/*
 * Keeps a JSON object of statistics backed by a file in the virtual file system. The constructor
 * checks the parent directory, loads the file when it exists, and records the first build and
 * versions when they are missing. get, getLong and set then work on the in-memory object. close
 * writes it back only after set was called, stamping the last build and versions first, so changes
 * persist only through close.
 */
package com.jalretia.lib;

import com.jalretia.lib.Error.UnableToReadBackupFileError;
import com.jalretia.lib.Error.UnableToReadWriteFileError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.log.ZELogger;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.utils.JalretiaVersion;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.Charset;

import org.openzal.zal.lib.ZimbraVersion;

public class ZxFileStats implements ZELogger
{
  /**
   * Live contents of the file; getAllStats returns this same object, and changes made through it
   * do not mark the stats as modified.
   */
  private JSONObject mJsonFile;
  /**
   * Set by set; close writes nothing while this is false.
   */
  private boolean mModified;
  private final ByteBuf mReadBuffer;
  private File mFile;

  public ZxFileStats(File statsFile, boolean write) throws ZxError
  {
    mModified = false;
    mFile = statsFile;
    mJsonFile = new JSONObject();
    // 64 KiB buffer that loadFileToString reuses for its reads.
    mReadBuffer = Unpooled.buffer(64 * 1024);

    String jalretiaBuild = "f05460b2622f19a08c3c5aef60d87e3fd37bff13";
    String jalretiaVersion = JalretiaVersion.current.toString();
    String zimbraVersion = ZimbraVersion.current.toString();

    Directory parent = mFile.getParent();
    // Fails when the parent directory neither exists nor is readable, or when writing was
    // requested and the parent is not writeable.
    if(
      (!parent.exists().syncAndGet() && !parent.isReadable().syncAndGet())
      || (write && !parent.isWriteable().syncAndGet())
    )
    {
      throw new UnableToReadWriteFileError(mFile.getPath().toString());
    }

    if(mFile.exists().syncAndGet())
    {
      try
      {
        String jsonString = loadFileToString(mFile);
        mJsonFile = JSONObject.fromString(jsonString);
      }
      catch (Throwable ex)
      {
        // Any failure while reading or parsing, including malformed JSON, is logged and rethrown
        // as a read error with the original attached as its cause.
        ZELog.backup.err("Unable to read backup file: " + mFile.getPath());
        ZxError newEx = new UnableToReadBackupFileError(mFile.getPath());
        newEx.initCause(ex);
        throw newEx;
      }
    }
    // These go through set, so a new file, or one lacking any of these keys, is marked modified
    // and gets written on close. A file that already holds all three stays unmodified.
    if (get("firstJalreTiaBuild") == null) set("firstJalreTiaBuild", jalretiaBuild);
    if (get("firstJalreTiaVersion") == null) set("firstJalreTiaVersion", jalretiaVersion);
    if (get("firstZimbraVersion") == null) set("firstZimbraVersion", zimbraVersion);
  }

  public boolean exists() throws VfsError
  {
    return mFile.exists().syncAndGet();
  }

  public Object get(String key)
  {
    return mJsonFile.get(key);
  }

  public Long getLong(String key)
  {
    // A missing key gives 0, the default passed to optLong.
    return mJsonFile.optLong(key, 0);
  }

  public void set(String key, Object value) throws ZxError
  {
    mModified = true;
    mJsonFile.put(key, value);
  }

  public void close() throws UnableToReadWriteFileError
  {
    String jalretiaBuild = "f05460b2622f19a08c3c5aef60d87e3fd37bff13";
    String jalretiaVersion = JalretiaVersion.current.toString();
    String zimbraVersion = ZimbraVersion.current.toString();

    // Only modified stats are written, and the last build and versions are stamped only in that
    // case.
    if(mModified)
    {
      try
      {
        set("lastJalreTiaBuild", jalretiaBuild);
        set("lastJalreTiaVersion", jalretiaVersion);
        set("lastZimbraVersion", zimbraVersion);
      }
      catch (ZxError ignore)
      {
        // set() only stores into the JSON object, so no error is thrown here
      }

      FileStreamWriter writer = null;
      try
      {
        // Removed first, so a shorter object leaves no tail of the old one: an S3 writer cannot truncate.
        if (mFile.exists().syncAndGet()) mFile.remove().syncAndGet();
        writer = mFile.openWriterStream();

        // The text is encoded with the platform default charset, the same one loadFileToString
        // decodes with.
        String json = mJsonFile.toString();
        writer.write(Unpooled.wrappedBuffer(json.getBytes()));
      }
      catch (VfsError ex)
      {
        ZELog.core.err("ZxFileStats: Can not create a statistics file");
        // Only VFS errors are converted here; the writer is closed quietly in every case.
        throw new UnableToReadWriteFileError(mFile.getPath().toString());
      }
      finally
      {
        VfsUtils.closeQuietly(writer);
      }
    }
  }

  private String loadFileToString(File file) throws VfsError
  {
    StringBuilder sb = new StringBuilder();
	FileStreamReader streamReader = null;
    try
    {
	  streamReader = file.openReaderStream();
      streamReader.read(mReadBuffer).syncAndGet();
      while(mReadBuffer.writerIndex() > mReadBuffer.readerIndex())
      {
        sb.append(mReadBuffer.toString(mReadBuffer.readerIndex(), mReadBuffer.writerIndex(), Charset.defaultCharset()));
        streamReader.read(mReadBuffer).syncAndGet();
      }
    }
    finally
    {
      VfsUtils.closeQuietly(streamReader);
    }
    return sb.toString();
  }

  public JSONObject getAllStats()
  {
    return mJsonFile;
  }

  public String getLoggerName()
  {
    return "ZxFileStats";
  }
}
