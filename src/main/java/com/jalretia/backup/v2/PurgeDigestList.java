/*
 * Keeps a set of digest strings in a temporary file in the backup directory. New entries are
 * buffered in an in-memory set, which is written to the file when it overflows and on flush and
 * close. Lookups check the memory set and then the file, and searchAndRemoveFromList reads the
 * file chunk by chunk to strip its digests from another set. An instance always starts from an
 * empty file, and cleanFile or remove discard it.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Future;
import com.jalretia.lib.Promise;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.IoStats;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;

import io.netty.util.internal.ConcurrentSet;

import java.io.IOException;
import java.text.ParseException;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.openzal.zal.Utils;

public class PurgeDigestList
{
  public static final String WHITE_DIGESTS = "white_digest_list.tmp";
  public static final String  PURGE_DIGESTS = "purge_digest_list.tmp";
  /**
   * Upper bound both for the in-memory set and for each chunk the piece reader loads from the
   * file.
   */
  private static final int MAX_INTERNAL_CACHE_LENGTH = 500_000;
  private FileStreamWriter mFileStreamWriter;
  private DigestFilePieceReader mDigestFilePieceReader;
  private final File mFile;
  private DigestFileSearch mDigestFileSearch;
  private DigestFilePieceWriter mDigestFilePieceWriter;
  private ConcurrentSet<String> mCachedMap;
  private long mSize;

  public PurgeDigestList(Directory backupDirectory, String fileName)
  {
    mFile = backupDirectory.resolveFile(fileName);

    try
    {
      // An existing file is removed and recreated, so every instance starts with an empty list.
      if (!mFile.exists().syncAndGet())
      {
        mFile.create().syncAndGet();
      }
      else
      {
        cleanFile(true).syncAndGet();
      }
      mFileStreamWriter = mFile.openWriterStream();
      mDigestFilePieceReader = new DigestFilePieceReader(mFile, MAX_INTERNAL_CACHE_LENGTH);
      mDigestFilePieceWriter = new DigestFilePieceWriter(mFileStreamWriter);
      mDigestFileSearch = new DigestFileSearch(mDigestFilePieceReader);
    }
    catch (VfsError e)
    {
      // On a file system error the problem is only logged, and the helpers after the failing call
      // stay unset.
      ZELog.backup.crit(Utils.exceptionToString(e));
    }

    mCachedMap = new ConcurrentSet<>();
    mSize = 0;

  }

  public long size()
  {
    return mSize;
  }

  public String read() throws ParseException, VfsError
  {
    return mDigestFileSearch.read();
  }

  public ConcurrentSet<String> readSetOfElements() throws ExecutionException, InterruptedException, ParseException, VfsError
  {
    Set<String> set = mDigestFilePieceReader.readSetOfElement();
    ConcurrentSet<String> result = new ConcurrentSet<>();
    result.addAll(set);
    return result;
  }

  public ConcurrentSet<String> searchAndRemoveFromList(ConcurrentSet<String> blackList) throws ExecutionException, InterruptedException, ParseException, IOException, VfsError
  {

      // Restarts reading from the beginning of the file; entries still held in memory and not yet
      // flushed are not read.
      mDigestFilePieceReader.resetSeek();

    Set<String> whiteList = readSetOfElements();

    // Stops when a chunk comes back empty or nothing is left to remove; the passed set itself is
    // changed and returned.
    while (whiteList.size() > 0 && blackList.size() > 0)
    {
      blackList.removeAll(whiteList);
      whiteList = readSetOfElements();
    }

    return blackList;

  }

  public boolean contains(String content) throws InterruptedException, ExecutionException, ParseException, IOException, VfsError
  {
    if (mCachedMap.contains(content))
      return true;

    return mDigestFileSearch.contains(content);
  }

  public void append(String element)
  {
    // Duplicates are checked only against the in-memory set, so a digest already flushed to the
    // file can be added again. Example: with 500,000 cached, a new digest makes 500,001; all are
    // flushed, the set empties and mSize returns to 0.
    if (!mCachedMap.contains(element) && mCachedMap.size() < MAX_INTERNAL_CACHE_LENGTH)
    {
      mCachedMap.add(element);
      ++mSize;
    }
    else if (!mCachedMap.contains(element))
    {
      mCachedMap.add(element);
      ++mSize;
      flush();
      mSize = 0;
    }
  }

  public void flush()
  {
    mDigestFilePieceWriter.flush(mCachedMap);
    mCachedMap.clear();
  }


  public Future<IoStats, VfsError> close()
  {
    Promise<IoStats, VfsError> promise = new VfsPromise<>();
    try
    {
      // Writes any cached digests before the stream is closed; the returned promise is already
      // complete.
      flush();
      promise.setSuccess(new IoStats(0));
    }
    catch (Exception exception)
    {
      promise.setFailure(exception);
    }
    finally
    {
      VfsUtils.closeQuietly(mFileStreamWriter);
    }
    return promise;

  }
  public Future<WriteInfo, VfsError> cleanFile()
  {
    // Closes the search helper and stream first, then removes the file without creating a new one.
    mDigestFileSearch.close();
    mFileStreamWriter.close();
    return cleanFile(false);
  }

  public Future<WriteInfo, VfsError> cleanFile(boolean createNewFile)
  {
    Promise<WriteInfo, VfsError> promise = new VfsPromise<>();

    try
    {
      mFile.remove().syncAndGet();
      mSize = 0;
      if(createNewFile)
      {
        mFile.create().syncAndGet();
      }
      promise.setSuccess(new WriteInfoImpl(0));
    }
    catch (VfsError vfsError)
    {
      promise.setFailure(vfsError);
    }

    return promise;
  }

  public void remove()
  {
    mDigestFileSearch.close();
    mDigestFilePieceWriter.close();

    try
    {
      mFile.remove().syncAndGet();
    }
    catch (VfsError vfsError)
    {
      ZELog.backup.warn(Utils.exceptionToString(vfsError));
    }
  }

}
