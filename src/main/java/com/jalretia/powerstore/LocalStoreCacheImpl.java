/*
 * Keeps a size-limited disk cache of store blobs on the local server, keyed by volume, mailbox,
 * item and revision. getBlob serves a file already on disk, waits on the shared future of a fetch
 * already in progress, or downloads into a temp file and renames it into place. copy writes a blob
 * to the store and to the cache in one pass. mLock guards the index mLRUCachedItems and the
 * in-progress map mWaitingCache, while mCacheSize is an atomic byte total that downloads, copies
 * and expiry adjust. start schedules a Reload that rebuilds the index from files found on disk,
 * and setCacheMaxSize evicts in the background before applying a new limit.
 */
package com.jalretia.powerstore;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.lib.Future;
import com.jalretia.lib.Notification;
import com.jalretia.lib.Promise;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.switches.Service;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.DirectoryDoesNotExist;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.FileStreamWriterAggregator;
import com.jalretia.lib.vfs.FileStreamWriterDigestCalculator;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.lib.vfs.MissingWritePermissions;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.notification.NotificationGroup;
import com.jalretia.notification.ZENotifier;
import com.jalretia.utils.FSProvider;
import com.jalretia.utils.PromiseFactory;

import io.netty.util.concurrent.GenericFutureListener;
import io.netty.util.concurrent.GenericProgressiveFutureListener;
import io.netty.util.concurrent.ProgressiveFuture;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.openzal.zal.Blob;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.Utils;
import org.openzal.zal.ZalBlob;
import org.openzal.zal.lib.Clock;

@Singleton
public class LocalStoreCacheImpl implements LocalStoreCache
{
  private final ActivityManager                                        mActivityManager;
  /**
   * Index of cached items; eviction removes the entry returned by pop, and puts it back if
   * deleting its file fails.
   */
  private final FifoSet<ItemDescriptor>                                mLRUCachedItems;
  /**
   * Makes temp file names unique within this instance, so concurrent downloads and copies never
   * share a temp file.
   */
  private final AtomicInteger                                          mTmpFileCounter;
  private final Clock                                                  mClock;
  private final ServerConfig                                           mServerConfig;
  private final Lock                                                   mLock;
  /**
   * Items being downloaded or copied, mapped to the future that completes with their blob; a
   * second getBlob for the same item blocks on it instead of fetching again.
   */
  private final HashMap<ItemDescriptor, com.jalretia.lib.Future<Blob, VfsError>> mWaitingCache;

  private final ZENotifier      mNotifier;
  private final PromiseFactory  mPromiseFactory;
  private final Server          mLocalServer;
  private final FSProvider      mFsProvider;
  private final GzipStreamWrapper mGzipStreamWrapper;

  private static final long NOTIFICATION_INTERVAL = 60 * 60 * 1000; // 1h
  /**
   * Starts at 0, so the first cache failure always sends a notification.
   */
  private final AtomicLong mLastNotified;
  /**
   * Bytes currently accounted to the cache; it is changed with atomic adds, sometimes outside
   * mLock.
   */
  private final AtomicLong mCacheSize;
  private final AbsolutePath mLocalCachePath;
  /**
   * Atomic because the background task in setCacheMaxSize replaces it while downloads read it.
   */
  private final AtomicLong  mCacheMaxSize;

  @Inject
  public LocalStoreCacheImpl(
          final Clock clock,
          final ConfigProvider configProvider,
          final Provisioning provisioning,
          final FSProvider fsProvider,
          final GzipStreamWrapper gzipStreamWrapper,
          final ActivityManager activityManager,
          final ZENotifier notifier,
          final PromiseFactory promiseFactory
  )
  {
    mClock = clock;
    mFsProvider = fsProvider;
    mGzipStreamWrapper = gzipStreamWrapper;
    mLocalServer = provisioning.getLocalServer();
    mServerConfig = configProvider.getServerConfig( mLocalServer );
    mActivityManager = activityManager;
    mNotifier = notifier;
    mPromiseFactory = promiseFactory;

    // The path and limit are read once here; afterwards the limit changes only through
    // setCacheMaxSize.
    mLocalCachePath = mServerConfig.getLocalStoreCachePath();
    mCacheMaxSize = new AtomicLong( mServerConfig.getLocalStoreCacheSize() );

    mWaitingCache = new HashMap<>();
    mLRUCachedItems = new FifoSet<>();
    mLock = new ReentrantLock();
    mTmpFileCounter = new AtomicInteger();
    mCacheSize = new AtomicLong();

    mLastNotified = new AtomicLong( 0L );
  }

  /**
   * Throws when the cache directory is missing or not writable, notifying at most once per
   * interval. Example: a notification at time T suppresses further ones until just after T plus
   * one hour, but every call in between still throws.
   */
  private void checkCacheStatus()
    throws VfsError
  {

    VfsError ex = null;

    // Existence is tested first, so a missing directory reports DirectoryDoesNotExist rather than
    // a permission error.
    if( !mFsProvider.getDirectory( mLocalCachePath ).exists().syncAndGet() )
    {
      ex = new DirectoryDoesNotExist( mLocalCachePath );
    }
    else if( !mFsProvider.getDirectory( mLocalCachePath ).isWriteable().syncAndGet() )
    {
      ex = new MissingWritePermissions( mLocalCachePath );
    }

    if( ex != null )
    {
      if( mLastNotified.get() < ( mClock.now() - NOTIFICATION_INTERVAL ) )
      {
        Notification nt = new ZESimpleNotification(
                NotificationGroup.POWERSTORE,
                "Missing cache directory for S3 store",
                "Make sure that " + mLocalCachePath + " exists and it is writable." +
                        "\nYou can set a different cache directory using the command:"+
                        "\n  zxsuite config server set " + mLocalServer.getName() + " attribute localStoreCachePath value /path/to/cache/directory",
                SeverityLevel.CRITICAL,
                null,
                Collections.emptySet()
        );
        mNotifier.notify( nt );
        mLastNotified.set( mClock.now() );
      }
      throw ex;
    }
  }


  /**
   * The file name is the descriptor's toString, which Reload parses back with
   * ItemDescriptor.fromString, so the two must stay inverse.
   */
  private AbsolutePath getLocalPathForItem(ItemDescriptor itemDescriptor)
  {
    return mLocalCachePath.addChild( itemDescriptor.toString() );
  }

  private File getTmpFile()
    throws VfsError
  {
    // Temp files are created inside the cache directory, so the later rename to the final name
    // stays in one directory.
    return mFsProvider.getDirectory( mLocalCachePath ).resolveFile( "tmpDigest" + mTmpFileCounter.incrementAndGet() );
  }

  /**
   * Returns true only when an entry was removed; an empty index or a failed delete returns false,
   * which ends the callers' eviction loops.
   */
  private boolean expireOldest()
  {
    mLock.lock();
    try
    {
      if( mLRUCachedItems.isEmpty() )
      {
        //No items to remove
        return false;
      }
      ItemDescriptor oldestEntry = mLRUCachedItems.pop();
      try
      {
        expire( oldestEntry );
        return true;
      }
      catch( VfsError vfsError )
      {
        ZELog.powerstore.err( Utils.exceptionToString( vfsError ) );
        if( null != oldestEntry )
        {
          mLRUCachedItems.add( oldestEntry );
        }
        return false;
      }
    }
    finally
    {
      mLock.unlock();
    }
  }

  /**
   * Deletes the cached file and subtracts its size. A size of 0 counts as unknown (entries added
   * by Reload or a download), so the file size is read instead. A missing file subtracts nothing,
   * and index entries are left for the caller to remove.
   */
  private void expire( ItemDescriptor item ) throws VfsError
  {
    File cacheFile = mFsProvider.getFile( getLocalPathForItem( item ) );
    if(cacheFile.exists().syncAndGet())
    {
      long size = item.getSize() > 0 ? item.getSize() : cacheFile.size().syncAndGet();
      cacheFile.remove().syncAndGet();
      mCacheSize.addAndGet( size * -1L );
    }
  }

  /**
   * Decides under mLock between downloading, serving the cached file and waiting, then does any
   * blocking work after releasing the lock.
   */
  @Override
  public Blob getBlob( final StoreAccessor storeAccessor, final int mboxId, final int msgId, final int revision )
    throws VfsError
  {
    checkCacheStatus();

    final ItemDescriptor itemDescriptor = new ItemDescriptor( storeAccessor.getVolumeId(), mboxId, msgId, revision );
    Promise<Blob, VfsError> promise = null;
    Future<Blob, VfsError>  future = null;

    mLock.lock();
    try
    {
      // Registering the promise before releasing the lock makes concurrent callers for this item
      // wait instead of starting a second download.
      if( !isUpdating( itemDescriptor ) && !isCached( itemDescriptor ) )
      {
        promise = mPromiseFactory.build( VfsError.class );
        startUpdatingCacheInfo( itemDescriptor, promise );

      }
      else if( !isUpdating(itemDescriptor) )
      {
        ItemDescriptor item = mLRUCachedItems.get( itemDescriptor );
        final java.io.File cacheFile = new java.io.File( getLocalPathForItem( itemDescriptor ).toString() );
        // The file vanished from disk. Drop the entry and take the download branch, which runs
        // after mLock is released.
        if( !cacheFile.exists() || !cacheFile.canRead() )
        {
          mLRUCachedItems.remove( item );
          promise = mPromiseFactory.build( VfsError.class );
          startUpdatingCacheInfo( itemDescriptor, promise );
        }
        else
        {
          // Entries indexed by Reload or by a download have size 0, so the length is taken from
          // the file on first hit.
          if(item.getSize() == 0)
          {
            item.setSize(cacheFile.length());
          }
          return new ZalBlob( cacheFile, storeAccessor.getVolumeId(), item.getDigest(), item.getSize() );
        }
      }
      else
      {
        // Another thread is fetching this item; its future is taken here and waited on outside the
        // lock.
        future = getBlobFuture( itemDescriptor );
      }
    }
    finally
    {
      mLock.unlock();
    }
    if( future != null )
    {
      // Waiting after unlock lets the fetching thread take mLock in its finally block and complete
      // the future.
      return future.syncAndGet();
    }
    if( promise != null )
    {
      // Downloading into a temp file keeps a partial file from ever appearing under the cache
      // name.
      final File localCopy = getTmpFile();
      try
      {
        File file = storeAccessor.getVfsFile( mboxId, msgId, revision );

        if( storeAccessor.isCompressed() )
        {
          file.setStreamWrapper( mGzipStreamWrapper );
        }

        final WriteInfo writeInfo = VfsUtils.copyGetDigest( file, localCopy ).
                addListener( new GenericProgressiveFutureListener<ProgressiveFuture<? super WriteInfo>>()
                {
                  private long mProgress = 0;
                  @Override
                  public void operationProgressed( ProgressiveFuture<? super WriteInfo> future, long progress, long total ) throws Exception
                  {
                    // Treats each progress value as the bytes of this step: before counting them,
                    // evict until they fit or nothing is left. Example: size 90, limit 100, step
                    // 20 evicts entries until size is at most 80.
                    while( mCacheSize.get() + progress > mCacheMaxSize.get() && expireOldest() )
                    {}
                    mProgress += progress;
                    mCacheSize.addAndGet( progress );
                  }

                  @Override
                  public void operationComplete( ProgressiveFuture<? super WriteInfo> future ) throws Exception
                  {
                    if( future.isSuccess() )
                    {
                      WriteInfo futureWriteInfo = (WriteInfo) future.getNow();

                      // Adds any bytes the progress calls missed. Example: progress summed to 800
                      // and 1000 were written, so 200 more are counted, then eviction runs again
                      // until the total is under the limit.
                      if( futureWriteInfo.getWrittenLength() > mProgress )
                      {
                        mCacheSize.addAndGet( futureWriteInfo.getWrittenLength() - mProgress );
                      }

                      while( mCacheSize.get() > mCacheMaxSize.get() && expireOldest() ) //Change this to an active cache
                      {}
                    }
                  }
                }).syncAndGet();

        final String digest = writeInfo.getDigest();

        // Renamed to the final name only after the copy and digest have completed.
        localCopy.rename( itemDescriptor.toString() ).syncAndGet();

        final Blob blob = new ZalBlob(
                new java.io.File( getLocalPathForItem( itemDescriptor ).toString() ),
                storeAccessor.getVolumeId(),
                digest,
                writeInfo.getWrittenLength()
        );
        // Completing the promise releases every getBlob caller blocked on this item's future.
        promise.setSuccess( blob );
        return blob;
      }
      catch( VfsError vfsError )
      {
        promise.setFailure( vfsError );
        throw vfsError;
      }
      catch( Throwable t )
      {
        // Any other failure is wrapped so waiters and the caller both see a VfsError.
        VfsError err = new VfsError( t );
        promise.setFailure( err );
        throw err;
      }
      finally
      {
        mLock.lock();
        try
        {
          // Only successful downloads are indexed, but the item always leaves mWaitingCache, so a
          // later call after a failure downloads again.
          if( promise.isSuccess() )
          {
            mLRUCachedItems.add( itemDescriptor );
          }
          finishUpdatingCacheInfo( itemDescriptor );
        }
        finally
        {
          mLock.unlock();
        }
        // The temp file is removed asynchronously; a failed removal is only logged.
        localCopy.remove().addListener( new GenericFutureListener<io.netty.util.concurrent.Future<? super Void>>()
        {
          @Override
          public void operationComplete( io.netty.util.concurrent.Future<? super Void> future ) throws Exception
          {
            if( !future.isSuccess() )
            {
              ZELog.powerstore.err( Utils.exceptionToString( future.cause() ) );
            }
          }
        } );
      }
    }
    //Should not arrive here
    throw new RuntimeException();
  }

  private boolean isUpdating( ItemDescriptor itemDescriptor )
  {
    return mWaitingCache.containsKey( itemDescriptor );
  }

  /**
   * Throws if the item has no entry; getBlob calls it only after isUpdating returned true under
   * the same lock.
   */
  private com.jalretia.lib.Future<Blob, VfsError> getBlobFuture( ItemDescriptor itemDescriptor )
  {
    if( !mWaitingCache.containsKey( itemDescriptor ) )
    {
      throw new RuntimeException();
    }
    return mWaitingCache.get( itemDescriptor );
  }

  private void startUpdatingCacheInfo( ItemDescriptor itemDescriptor, com.jalretia.lib.Future<Blob, VfsError> future )
  {
    mWaitingCache.put( itemDescriptor, future );
  }

  private void finishUpdatingCacheInfo( ItemDescriptor itemDescriptor )
  {
    mWaitingCache.remove( itemDescriptor );
  }

  /**
   * Streams src once through an aggregator into the store file and a cache temp file, digesting
   * the store-side stream. The item sits in mWaitingCache for the whole copy, so concurrent
   * getBlob calls wait for its promise.
   */
  @Override
  public Blob copy(
          StoreAccessor storeAccessor,
          Blob src,
          int mboxId,
          int msgId,
          int revision
  )
    throws VfsError
  {
    checkCacheStatus();
    ZELog.powerstore.debug( "LocalStoreCacheImpl.copy(...)" );
    Promise<Blob, VfsError> promise = new VfsPromise<>();
    ItemDescriptor itemDescriptor = new ItemDescriptor( storeAccessor.getVolumeId(), mboxId, msgId, revision );
    try
    {
      mLock.lock();
      try
      {
        startUpdatingCacheInfo( itemDescriptor, promise );
      }
      finally
      {
        mLock.unlock();
      }
      final File srcFile = mFsProvider.getFile( new AbsolutePath( src.getFile().getPath() ) );
      final File destFile = storeAccessor.getVfsFile( mboxId, msgId, revision );
      if( storeAccessor.isCompressed() )
      {
        destFile.setStreamWrapper( mGzipStreamWrapper );
      }

      final File localFile = getTmpFile();

      FileStreamReader inputStream = null;
      FileStreamWriterAggregator outputStream = null;
      String digest;
      WriteInfo writeInfo;
      try
      {
        // The store destination's parent directories are created before the writer is opened.
        destFile.getParent().createRecursive().syncAndGet();
        final MessageDigest messageDigest = MessageDigest.getInstance( "SHA-256" );
        final MessageDigest legacyMessageDigest = MessageDigest.getInstance( "SHA-1" );
        inputStream = srcFile.openReaderStream();
        final FileStreamWriterDigestCalculator statsOutputStream = new FileStreamWriterDigestCalculator(
                destFile.openWriterStream(),
                messageDigest,
                legacyMessageDigest
        );
        outputStream = new FileStreamWriterAggregator( Arrays.<FileStreamWriter>asList(
                statsOutputStream,
                localFile.openWriterStream()
        ) );
        writeInfo = VfsUtils.copy(
                inputStream,
                outputStream
        ).syncAndGet();
        digest = statsOutputStream.digest();
      }
      catch( NoSuchAlgorithmException e )
      {
        // A missing digest algorithm fails the promise and is rethrown unchecked; the finally
        // block still clears the in-progress entry.
        promise.setFailure( e );
        throw new RuntimeException( e );
      }

      final java.io.File localTmpFile = new java.io.File( localFile.getPath().toString() );
      final java.io.File localCacheFile = new java.io.File( getLocalPathForItem( itemDescriptor ).toString() );

      // If the plain rename fails, the temp file is removed and a VfsError is thrown, which the
      // outer catch also records on the promise.
      if( !localTmpFile.renameTo( localCacheFile ) )
      {
        localFile.remove().addListener( new GenericFutureListener<io.netty.util.concurrent.Future<? super Void>>()
        {
          @Override
          public void operationComplete( io.netty.util.concurrent.Future<? super Void> future ) throws Exception
          {
            if( !future.isSuccess() )
            {
              ZELog.powerstore.err( Utils.exceptionToString( future.cause() ) );
            }
          }
        } );
        throw new VfsError( new IOException( "Cannot write cache file " + localCacheFile.getPath() ) );
      }
      // Same eviction rule as downloads: remove entries until the new bytes fit or the index is
      // empty, then count them.
      while( mCacheSize.get() + writeInfo.getWrittenLength() > mCacheMaxSize.get() && expireOldest() )
      {}
      mLock.lock();
      try
      {
        // Storing size and digest on the descriptor lets later hits and expire skip reading the
        // file.
        itemDescriptor.setSize( writeInfo.getWrittenLength() );
        itemDescriptor.setDigest( digest );
        mLRUCachedItems.add( itemDescriptor );
        mCacheSize.addAndGet( writeInfo.getWrittenLength() );
      }
      finally
      {
        mLock.unlock();
      }
      Blob retBlob = new ZalBlob( localCacheFile, storeAccessor.getVolumeId(), digest, writeInfo.getWrittenLength() );
      promise.setSuccess( retBlob );
      return retBlob;
    }
    catch( VfsError err )
    {
      promise.setFailure( err );
      throw err;
    }
    finally
    {
      // Runs on success and failure alike, so the item never stays marked in progress.
      mLock.lock();
      try
      {
        finishUpdatingCacheInfo( itemDescriptor );
      }
      finally
      {
        mLock.unlock();
      }
    }
  }

  @VisibleForTesting
  public boolean isCached( ItemDescriptor itemDescriptor )
  {
    return mLRUCachedItems.contains( itemDescriptor ) || mWaitingCache.containsKey( itemDescriptor );
  }


  /**
   * Goes through getBlob, so it may download the item; the IOException from opening the stream is
   * wrapped in a VfsError.
   */
  @Override
  public InputStream getContent(
          StoreAccessor storeAccessor,
          String digest,
          int mboxId,
          int msgId,
          int revision
  )
    throws VfsError
  {
    try
    {
      Blob blob = getBlob( storeAccessor, mboxId, msgId, revision );
      return blob.getInputStream();
    }
    catch( IOException e )
    {
      throw new VfsError( e );
    }
  }


  /**
   * Drops the local copy and both index entries under mLock, then deletes from the store. Cache
   * errors are only logged, so the store deletion still runs.
   */
  @Override
  public boolean delete(StoreAccessor storeAccessor, int mailboxId, int itemId, int revision)
    throws VfsError
  {
    ItemDescriptor itemDescriptor = new ItemDescriptor( storeAccessor.getVolumeId(), mailboxId, itemId, revision );
    mLock.lock();
    try
    {
      expire( itemDescriptor );
      mLRUCachedItems.remove( itemDescriptor );
      mWaitingCache.remove( itemDescriptor );
    }
    catch( VfsError err )
    {
      ZELog.powerstore.err( Utils.exceptionToString( err ) );
    }
    finally
    {
      mLock.unlock();
    }
    return storeAccessor.delete( mailboxId, itemId, revision ).syncAndGet();
  }

  /**
   * Removes every cached and in-progress item of the mailbox on this volume. Both loops sit inside
   * one try, so a VfsError from expire ends the scan; it is logged and the store deletion still
   * runs.
   */
  @Override
  public boolean delete(StoreAccessor storeAccessor, Mailbox mailbox)
    throws VfsError
  {
    mLock.lock();
    try
    {
      for( Iterator<ItemDescriptor> iterator = mLRUCachedItems.iterator(); iterator.hasNext(); )
      {
        ItemDescriptor itemDescriptor = iterator.next();
        if( itemDescriptor.getVolumeId().equals( storeAccessor.getVolumeId() ) &&  itemDescriptor.getMailboxId() == mailbox.getId() )
        {
          expire( itemDescriptor );
          iterator.remove();
        }
      }
      for( Iterator<ItemDescriptor> iterator = mWaitingCache.keySet().iterator(); iterator.hasNext(); )
      {
        ItemDescriptor itemDescriptor = iterator.next();
        if( itemDescriptor.getVolumeId().equals( storeAccessor.getVolumeId() ) &&  itemDescriptor.getMailboxId() == mailbox.getId() )
        {
          expire( itemDescriptor );
          iterator.remove();
        }
      }
    }
    catch( VfsError err )
    {
      ZELog.powerstore.err( Utils.exceptionToString( err ) );
    }
    finally
    {
      mLock.unlock();
    }
    return storeAccessor.delete( mailbox ).syncAndGet();
  }

  /**
   * Same directory checks as checkCacheStatus, but without notifying or throwing.
   */
  @Override
  public boolean exists()
    throws VfsError
  {
    return mFsProvider.getDirectory( mLocalCachePath ).exists().syncAndGet();
  }

  @Override
  public boolean hasWritePermission()
    throws VfsError
  {
    return mFsProvider.getDirectory( mLocalCachePath ).isWriteable().syncAndGet();
  }

  @Override
  public AbsolutePath getPath()
  {
    return mLocalCachePath;
  }

  /**
   * Runs in a background activity: evicts until the cache fits the new value or nothing is left,
   * then sets the limit. Example: size 500 and new value 300 evict until at most 300; raising the
   * limit skips the loop. Until it ends, downloads still use the old limit.
   */
  @Override
  public void setCacheMaxSize( final long newValue )
  {
    mActivityManager.addActivity( new Runnable() {
      @Override
      public void run()
      {
        while( mCacheSize.get() > newValue && expireOldest() )
        {}
        mCacheMaxSize.set( newValue );
      }
    } );
  }

  /**
   * Indexes files already present in the cache directory, adding each file's size to mCacheSize in
   * listing order.
   */
  private class Reload implements Runnable
  {
    @Override
    public void run()
    {
      // The log context is begun per activity run and ended in the finally block.
      CurrentLogContext.begin().setLoggerName( "ZxPowerstore Cache" ).freeze();
      ZELog.powerstore.info( "Loading cache from disk" );
      // The lock is held for the whole scan, so requests cannot change the index while it is being
      // rebuilt.
      mLock.lock();
      try
      {
        Directory cache = mFsProvider.getDirectory( mLocalCachePath );
        Iterator<File> cacheFileIterator = cache.fileIterator().syncAndGet();

        while( cacheFileIterator.hasNext() )
        {
          addToCache( cacheFileIterator.next() );
        }
      }
      catch( Exception e )
      {
        ZELog.powerstore.err( Utils.exceptionToString( e ) );
      }
      finally
      {
        mLock.unlock();
        CurrentLogContext.end();
      }

    }

    /**
     * A file whose name does not parse as a descriptor is logged and skipped, and its size is not
     * counted.
     */
    private void addToCache( File cacheFile )
    {
      try
      {
        ItemDescriptor itemDescriptor = ItemDescriptor.fromString( cacheFile.getName() );
        mCacheSize.addAndGet( cacheFile.size().syncAndGet() );
        mLRUCachedItems.add( itemDescriptor );
      }
      catch( Exception e )
      {
        ZELog.powerstore.err( Utils.exceptionToString( e ) );
      }
    }
  }


  /**
   * Reload is scheduled only if the directory exists; a VfsError is logged, not rethrown, so the
   * service still starts and getBlob later fails in checkCacheStatus.
   */
  @Override
  public void start()
    throws Service.ServiceStartException
  {
    try
    {
      if( mFsProvider.getDirectory( mLocalCachePath ).exists().syncAndGet() )
      {
        mActivityManager.addActivity( new Reload() );
      }
    }
    catch( VfsError vfsError )
    {
      ZELog.powerstore.crit( Utils.exceptionToString( vfsError ) );
    }
  }

  @Override
  public void stop()
  {

  }
}
