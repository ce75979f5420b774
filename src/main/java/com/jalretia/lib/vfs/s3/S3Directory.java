/*
 * Represents one directory of an S3-backed virtual filesystem as the owning S3FS plus an absolute
 * path, and keeps no other state. S3 has no real folders, so a directory is an empty marker object
 * whose key is the relative path followed by a slash. Its contents are found by listing keys under
 * that prefix. Checks, creation and listing are queued as Runnables on the filesystem's activity
 * manager and report through a VfsPromise, while removeIfEmpty runs on the caller's thread. The
 * listing in iterator feeds directoryIterator, fileIterator and isEmpty, and the recursive
 * removals first test the marker with exists.
 */
package com.jalretia.lib.vfs.s3;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.lib.Future;
import com.jalretia.lib.FutureFailureListener;
import com.jalretia.lib.Promise;
import com.jalretia.lib.SimpleFutureListener;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.Node;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.utils.IteratorAggregator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.Nullable;

public class S3Directory implements Directory
{
   /**
    * These two fields make up the identity used by equals and hashCode; nothing is fetched or
    * cached when the object is built.
    */
   private final S3FS mS3FS;
   private final AbsolutePath mPath;

   public S3Directory( S3FS s3FS, AbsolutePath path )
   {
      mS3FS = s3FS;
      mPath = path;
   }

   @Override
   public String getName()
   {
      return mPath.getName();
   }

   @Override
   public AbsolutePath getPath()
   {
      return mPath;
   }

   /**
    * Returns null at the filesystem root, and the test is against that root rather than "/", so
    * createRecursive stops climbing there; calling mS3FS.getRoot() waits for the root marker to be
    * created, so this is a blocking remote call.
    */
   @Override
   @Nullable
   public S3Directory getParent()
   {
      //If this is not root
      if ( getPath().relativeTo( mS3FS.getRoot().getPath() ).hasParent() )
         return new S3Directory( mS3FS, getPath().getParent() );

      return null;
   }

   @Override
   public Future<Boolean, VfsError> exists()
   {
      final Promise<Boolean, VfsError> promise = new VfsPromise<>();
      // Runs on an activity thread and answers whether the marker object under the directory key
      // exists; any client exception becomes the promise's failure.
      mS3FS.getActivityManager().addActivity( new Runnable() {
         @Override
         public void run()
         {
            try
            {
               ZELog.powerstore.debug( "Check " + getDirectoryKey() + " exists." );
               promise.setSuccess( mS3FS.getClient().checkExists( getDirectoryKey() ) );
            } catch ( Exception e )
            {
               promise.setFailure( e );
            }
         }
      } );
      return promise;
   }

   @Override
   public Future<Boolean, VfsError> isReadable()
   {
      final Promise<Boolean, VfsError> promise = new VfsPromise<>();
      mS3FS.getActivityManager().addActivity( new Runnable() {
         @Override
         public void run()
         {
            try
            {
               ZELog.powerstore.debug( "Check " + getDirectoryKey() + " readable." );
               // Readability is judged by the filesystem root, not by this directory, so a missing
               // subdirectory still reports true when the root exists; syncAndGet blocks this
               // activity thread until that nested check completes.
               promise.setSuccess( mS3FS.getRoot().exists().syncAndGet() );
            } catch ( Exception e )
            {
               promise.setFailure( e );
            }
         }
      } );
      return promise;
   }

   @Override
   public Future<Boolean, VfsError> isWriteable()
   {
      final Promise<Boolean, VfsError> promise = new VfsPromise<>();
      mS3FS.getActivityManager().addActivity( new Runnable() {
         @Override
         public void run()
         {
            try
            {
               ZELog.powerstore.debug( "Check " + getDirectoryKey() + " writable." );
               // Same root-based check as isReadable; no write is attempted.
               promise.setSuccess( mS3FS.getRoot().exists().syncAndGet() );
            } catch ( Exception e )
            {
               promise.setFailure( e );
            }
         }
      } );
      return promise;
   }

   @Override
   public Future<Boolean, VfsError> isExecutable()
   {
      // No remote call is made; the promise is already completed when returned.
      return new VfsPromise<Boolean>().setSuccess( true );
   }

   @Override
   public Directory resolveDirectory( final String name )
   {
      // Only a single path component is accepted; a name containing the separator is rejected with
      // an unchecked exception rather than a VfsError.
      if ( name.contains( S3FS.SEPARATOR ) )
         throw new RuntimeException( "Cannot resolve directory with absolute path" );
      return new S3Directory( mS3FS, getPath().addChild( name ) );
   }

   @Override
   public Directory resolveDirectory( final RelativePath path )
   {
      AbsolutePath absolutePath = getPath();
      // Components are appended in order, so a relative path a/b under /x gives /x/a/b; nothing
      // checks that the result exists.
      for ( final String child : path )
         absolutePath = absolutePath.addChild( child );
      return new S3Directory( mS3FS, absolutePath );
   }

   /**
    * Equal only when both hold filesystems equal under S3FS.equals (prefix, bucket and endpoint)
    * and the same absolute path.
    */
   @Override
   public boolean equals( final Object o )
   {
      if ( this == o ) return true;
      if ( o == null || getClass() != o.getClass() ) return false;

      final S3Directory other = (S3Directory) o;

      if ( mS3FS != null ? !mS3FS.equals( other.mS3FS ) : other.mS3FS != null )
         return false;
      return mPath != null ? mPath.equals( other.mPath ) : other.mPath == null;

   }

   @Override
   public int hashCode()
   {
      // Built from the same two fields as equals, so equal directories hash alike.
      int result = mS3FS != null ? mS3FS.hashCode() : 0;
      result = 31 * result + ( mPath != null ? mPath.hashCode() : 0 );
      return result;
   }

   @Override
   public File resolveFile( final RelativePath path )
   {
      // Mirrors resolveDirectory but returns an S3File; the key form used for files is up to
      // S3File.
      AbsolutePath absolutePath = getPath();
      for ( final String child : path )
         absolutePath = absolutePath.addChild( child );
      return new S3File( mS3FS, absolutePath );
   }

   @Override
   public File resolveFile( final String name )
   {
      if ( name.contains( S3FS.SEPARATOR ) )
         throw new RuntimeException( "Cannot resolve file with absolute path" );
      return new S3File( mS3FS, getPath().addChild( name ) );
   }

   @Override
   public Future<S3Directory, VfsError> create()
   {
      final Promise<S3Directory, VfsError> promise = new VfsPromise<>();
      // A key of length one or less, such as the empty root key, is not uploaded and the promise
      // succeeds at once; a key like a/ has length 2 and gets a marker.
      if ( getDirectoryKey().length() > 1 )
      {
         // Captured because this inside the anonymous Runnable would refer to the Runnable, not to
         // the directory.
         final S3Directory thisDirectory = this;
         mS3FS.getActivityManager().addActivity( new Runnable() {
            @Override
            public void run()
            {
               try
               {
                  ZELog.powerstore.debug( "Create directory " + getDirectoryKey() + "." );
                  // The marker is a zero-length object, and its declared content length matches
                  // the empty stream passed to upload.
                  final ObjectMetadata objectMetadata = new ObjectMetadata();
                  objectMetadata.setContentLength( 0 );
                  mS3FS.getClient()
                     .upload( getDirectoryKey(),
                        new ByteArrayInputStream( new byte[0] ),
                        objectMetadata );
                  promise.setSuccess( thisDirectory );
               } catch ( Exception e )
               {
                  promise.setFailure( e );
               }
            }
         } );
      }
      else
         promise.setSuccess( this );
      return promise;
   }

   @Override
   public Future<S3Directory, VfsError> createRecursive()
   {
      final Promise<S3Directory, VfsError> promise = new VfsPromise<>();

      //If this is not root
      if ( getPath().relativeTo( mS3FS.getRoot().getPath() ).hasParent() )
      {
         // Parents are created first: the recursion climbs to the root, and each level's handler
         // creates its own marker once the level above has reported success, so markers appear
         // top-down; at the root only create runs and its outcome goes straight to the promise.
         getParent()
            .createRecursive()
            .addListener( new FutureFailureListener<>( promise,
               new FutureFailureListener.FutureSuccessHandler<S3Directory, S3Directory, VfsError>() {
                  @Override
                  public void handle( final Promise<S3Directory, VfsError> promise, final S3Directory value )
                  {
                     try
                     {
                        // syncAndGet blocks the listener's thread until this level's upload
                        // activity finishes; a VfsError from it fails this level's promise.
                        promise.setSuccess( create().syncAndGet() );
                     } catch ( final VfsError err )
                     {
                        promise.setFailure( err );
                     }
                  }
               } ) );
      }
      else
         create().addListener( new SimpleFutureListener<>( promise ) );
      return promise;
   }

   @Override
   public Future<Void, VfsError> removeIfEmpty()
   {
      // Runs entirely on the caller's thread: it waits for the listing, reads until the first
      // child if any, then deletes the marker key, so the returned promise is already completed.
      final Promise<Void, VfsError> promise = new VfsPromise<>();
      try
      {
         // A non-empty directory fails with a VfsError wrapping an IOException naming the path;
         // the catch below turns that and any client error into the promise's failure.
         if ( iterator().syncAndGet().hasNext() )
            throw new VfsError( new IOException( getPath().toString() + " is not empty." ) );
         ZELog.powerstore.debug( "Remove empty directory " + getDirectoryKey() + "." );
         mS3FS.getClient().delete( getDirectoryKey() );
         promise.setSuccess( null );
      } catch ( final Exception e )
      {
         promise.setFailure( e );
      }
      return promise;
   }

   @Override
   public Future<Void, VfsError> removeRecursive()
   {
      // Deletes every key under the directory and, when it exists, the marker itself.
      return removeAllSubKeys( true );
   }

   @Override
   public Future<Iterator<Node>, VfsError> iterator()
   {
      final Promise<Iterator<Node>, VfsError> promise = new VfsPromise<>();
      mS3FS.getActivityManager().addActivity( new Runnable() {
         @Override
         public void run()
         {
            // The key listing is obtained once on the activity thread; the returned iterator then
            // pulls from it lazily on whichever thread consumes it, and a failure to list fails
            // the promise before any iterator exists.
            final java.util.Iterator<String> objectIterator;
            try
            {
               objectIterator = mS3FS.getClient().getKeysWithPrefix( S3Directory.this.getDirectoryKey() );
            } catch ( final Exception e )
            {
               promise.setFailure( e );
               return;
            }
            promise.setSuccess( new Iterator<Node>() {

               // One-element lookahead: hasNext fills it, next hands it out and clears it in the
               // finally block so the same node is never returned twice.
               private Node mNext = null;

               @Override
               public boolean hasNext()
               {
                  return mNext != null || readNext();
               }

               @Override
               public Node next()
               {
                  try
                  {
                     if ( mNext == null && !readNext() )
                        throw new NoSuchElementException();
                     return mNext;
                  }
                  finally
                  {
                     mNext = null;
                  }
               }

               @Override
               public void remove()
               {
                  throw new UnsupportedOperationException();
               }

               private boolean readNext()
               {
                  while ( objectIterator.hasNext() )
                  {
                     final String nextKey = objectIterator.next();
                     // Keys carry no leading slash, so one is added to compare against absolute
                     // paths; for this directory /data, key data/z.txt gives /data/z.txt.
                     final AbsolutePath path = new AbsolutePath( S3FS.SEPARATOR + nextKey );
                     // A direct child: a key ending in a slash is a subdirectory marker, any other
                     // key is a file.
                     if ( path.hasParent() && path.getParent().equals( mPath ) )
                     {
                        if ( !nextKey.endsWith( S3FS.SEPARATOR ) )
                        {
                           final File childFile = resolveFile( path.getName() );
                           mNext = new Node( childFile );
                           return true;
                        }
                        else
                        {
                           final Directory childDirectory = resolveDirectory( path.getName() );
                           mNext = new Node( childDirectory );
                           return true;
                        }
                     }
                     else if ( getChildPath( path ) != null )
                     {
                        // A deeper key such as data/x/y.bin under /data yields the directory x
                        // that holds it; keys with no ancestor directly under this directory are
                        // skipped.
                        final Directory childDirectory = resolveDirectory( getChildPath( path ).getName() );
                        mNext = new Node( childDirectory );
                        return true;
                     }
                  }
                  // Listing exhausted, so hasNext reports false from here on.
                  return false;
               }
            } );
         }
      } );
      return promise;
   }

   /**
    * Walks up from path to the ancestor whose parent is this directory, possibly path itself, and
    * returns null when the walk reaches the top without meeting mPath; for /data/x/y.bin under
    * /data it returns /data/x.
    */
   private AbsolutePath getChildPath( AbsolutePath path )
   {
      while ( path.hasParent() )
      {
         if ( path.getParent().equals( mPath ) )
            return path;
         path = path.getParent();
      }
      return null;
   }

   @Override
   public Future<Iterator<Directory>, VfsError> directoryIterator()
   {
      final Promise<Iterator<Directory>, VfsError> promise = new VfsPromise<>();
      iterator()
         .addListener( new FutureFailureListener<>( promise,
            new FutureFailureListener.FutureSuccessHandler<Iterator<Directory>, Iterator<Node>, VfsError>() {
               @Override
               public void handle( final Promise<Iterator<Directory>, VfsError> promise,
                                   final Iterator<Node> nodeIterator )
               {
                  // The whole listing is drained into a list inside the listener before the
                  // promise completes, so the returned iterator makes no remote calls and holds
                  // every directory node the listing produced.
                  final List<Directory> directories = new ArrayList<>();
                  while ( nodeIterator.hasNext() )
                  {
                     final Node nextNode = nodeIterator.next();
                     if ( nextNode.isDirectory() )
                        directories.add( nextNode.getDirectory() );
                  }
                  promise.setSuccess( directories.iterator() );
               }
            } ) );
      return promise;
   }

   @Override
   public Future<Iterator<File>, VfsError> fileIterator()
   {
      final Promise<Iterator<File>, VfsError> promise = new VfsPromise<>();
      iterator()
         .addListener( new FutureFailureListener<>( promise,
            new FutureFailureListener.FutureSuccessHandler<Iterator<File>, Iterator<Node>, VfsError>() {
               @Override
               public void handle( final Promise<Iterator<File>, VfsError> promise, final Iterator<Node> nodeIterator )
               {
                  // Same draining as directoryIterator, keeping only file nodes.
                  final List<File> files = new ArrayList<>();
                  while ( nodeIterator.hasNext() )
                  {
                     final Node nextNode = nodeIterator.next();
                     if ( nextNode.isFile() )
                        files.add( nextNode.getFile() );
                  }
                  promise.setSuccess( files.iterator() );
               }
            } ) );
      return promise;
   }

   @Override
   public Future<WriteInfo, VfsError> copy( final Directory copy )
   {
      return VfsUtils.copy( this, copy );
   }

   @Override
   public Future<Boolean, VfsError> isEmpty()
   {
      final Promise<Boolean, VfsError> promise = new VfsPromise<>();
      iterator()
         .addListener( new FutureFailureListener<>( promise,
            new FutureFailureListener.FutureSuccessHandler<Boolean, Iterator<Node>, VfsError>() {
               @Override
               public void handle( final Promise<Boolean, VfsError> promise, final Iterator<Node> iterator )
               {
                  // Only reads until the first node; any child file or directory makes the
                  // directory non-empty.
                  promise.setSuccess( !iterator.hasNext() );
               }
            } ) );
      return promise;
   }

   @Override
   public Future<Void, VfsError> removeContent()
   {
      // Clears everything below the directory but leaves its own marker.
      return removeAllSubKeys( false );
   }

   /**
    * When includeSelf is set, the directory's own key is deleted too if its marker exists. Keys
    * below it are deleted even when the marker does not exist.
    */
   private Future<Void, VfsError> removeAllSubKeys( final boolean includeSelf )
   {
      final Promise<Void, VfsError> promise = new VfsPromise<>();
      // The existence check runs first, and its answer is used only to decide whether the marker
      // key joins the deletion.
      exists().addListener( new FutureFailureListener<>( promise,
         new FutureFailureListener.FutureSuccessHandler<Void, Boolean, VfsError>() {
            @Override
            public void handle( final Promise<Void, VfsError> promise, final Boolean exists )
            {
               {
                  try
                  {
                     // All keys below the prefix are listed and handed to a single delete call,
                     // which runs on whatever thread completes the exists promise.
                     java.util.Iterator<String> iterator =
                        mS3FS.getClient().getKeysWithPrefixIncludeAllSubKeys( getDirectoryKey() );
                     // The marker key is chained with the sub keys rather than deleted separately,
                     // so one delete call covers both.
                     if ( includeSelf && exists )
                     {
                        //Include self with all subKeys
                        iterator =
                           new IteratorAggregator<>( iterator,
                              Collections.singletonList( getDirectoryKey() ).iterator() );
                     }
                     mS3FS.getClient().delete( iterator );
                     promise.setSuccess( null );
                  } catch ( final Exception err )
                  {
                     promise.setFailure( err );
                  }
               }
            }
         } ) );
      return promise;
   }

   public String getDirectoryKey()
   {
      return getDirectoryKey( mPath );
   }

   /**
    * Get the space used by this element in octets, 0 for folders, S3 is unlimited space.
    *
    * @return The space used by this element in bytes, 0 for a directory.
    */
   @Override
   public Future<Long, VfsError> size()
   {
      //For a directory we just return 0
      return ( new VfsPromise<Long>() ).setSuccess( 0L );
   }

   /**
    * The root path / maps to the empty key and every other path to its relative form plus a slash,
    * so /a/b gives a/b/; readNext relies on that trailing slash to tell a subdirectory marker from
    * a file.
    */
   public static String getDirectoryKey( final AbsolutePath path )
   {
      return path.toString().equals( S3FS.SEPARATOR ) ? "" : path.toRelative().toString() + S3FS.SEPARATOR;
   }
}
