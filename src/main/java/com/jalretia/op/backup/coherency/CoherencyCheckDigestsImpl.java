/*
 * Scans every file one level below the "items" directory of the checked store and reports each one
 * whose name, minus a trailing ".tmp", is neither among the digests referenced by metadata nor
 * known to the listener. Orphans go to the exception receiver as
 * CoherencyCheckFoundOrphanedContent instead of being thrown, so the scan keeps going. Each file
 * visited increments the shared statistics, and feedback is pushed every hundredth file.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.CoherencyCheckStatistics;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.op.FeedbackProviderImpl;
import com.jalretia.utils.ExceptionReceiver;

import java.util.Iterator;
import java.util.Set;

public class CoherencyCheckDigestsImpl implements CoherencyCheckDigests
{
  private final Directory mRoot;
  private final ExceptionReceiver mExceptionReceiver;
  private final FeedbackProviderImpl mFeedbackProvider;
  private final CoherencyCheckStatistics mCoherencyCheckStatistics;

  public CoherencyCheckDigestsImpl( final Directory root,
                                    final ExceptionReceiver exceptionReceiver,
                                    final FeedbackProviderImpl feedbackProvider,
                                    final CoherencyCheckStatistics coherencyCheckStatistics )
  {
    mRoot = root;
    mExceptionReceiver = exceptionReceiver;
    mFeedbackProvider = feedbackProvider;
    mCoherencyCheckStatistics = coherencyCheckStatistics;
  }

  @Override
  public void check( final Set<String> usedDigests,
                     final NewDigestsListener newDigestsListener )
  {
    final Iterator<Directory> directories;
    try
    {
      // If the top-level listing fails, the error is reported and nothing at all is checked.
      directories = mRoot.resolveDirectory( "items" ).directoryIterator().syncAndGet();
    }
    catch( VfsError err )
    {
      mExceptionReceiver.receiveException( err );
      return;
    }

    while( directories.hasNext() )
    {
      final Directory digestsDir = directories.next();
      checkDigestsDir( digestsDir, usedDigests, newDigestsListener );
    }
  }

  /**
   * Checks the files directly inside one subdirectory; a listing failure here skips only this
   * subdirectory, and the caller moves on to the next.
   */
  private void checkDigestsDir( final Directory digestsDir,
                                final Set<String> usedDigests,
                                final NewDigestsListener newDigestsListener )
  {
    final Iterator<File> digests;
    try
    {
      digests = digestsDir.fileIterator().syncAndGet();
    }
    catch( VfsError err )
    {
      mExceptionReceiver.receiveException( err );
      return;
    }

    while( digests.hasNext() )
    {
      final File digest = digests.next();
      String digestName = digest.getName();
      // A temporary file is matched against the digest it belongs to: "abc.tmp" becomes "abc" by
      // dropping the 4 characters of the suffix.
      if( digestName.endsWith( ".tmp" ) )
      {
        digestName = digestName.substring( 0, digestName.length() - 4 );
      }

      // Either source is enough to keep a file; the report carries the real file name, including
      // any ".tmp" suffix.
      if( !newDigestsListener.contains( digestName ) &&
        !usedDigests.contains( digestName ) )
      {
        mExceptionReceiver.receiveException( new CoherencyCheckFoundOrphanedContent( digest.getPath(), digest.getName() ) );
      }

      // Every file is counted, orphaned or not, and the count runs across all subdirectories, so
      // feedback fires at 100, 200, and so on in total rather than per directory.
      mCoherencyCheckStatistics.incrementCheckedDigests();
      if( mCoherencyCheckStatistics.getCountCheckedDigests() % 100 == 0 )
      {
        mFeedbackProvider.update();
      }
    }
  }

}
