/*
 * Collects a directory tree into a flat list once, at construction, and then returns its entries
 * in order through the Iterator methods. initialize recurses depth-first and uses mCurrentFile as
 * the cursor for which directory to list. A directory base is left out of the list, a plain-file
 * base yields only itself, and a null base yields nothing.
 */
package com.jalretia.lib;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class FileSystemIterator implements Iterator<File>
{
  private File mCurrentFile;
  private List<File> mCurrentFiles = new ArrayList<File>( );
  private int mCurrentIndex;

  public FileSystemIterator(File base, boolean onlyDirs)
  {
    mCurrentFile = base;
    mCurrentIndex = -1;
    initialize( onlyDirs );
  }

  public FileSystemIterator(File base)
  {
    this( base, false );
  }

  @Override
  public boolean hasNext()
  {
    return ( mCurrentIndex >= 0 && mCurrentIndex < mCurrentFiles.size( ) - 1 && mCurrentFiles.size( ) > 0 ) || ( mCurrentIndex == -1 && mCurrentFiles.size( ) > 0 );
  }

  @Override
  public File next() throws NoSuchElementException
  {
    // After the last entry the index goes back to 0, so the list restarts; on an empty list get(0)
    // throws IndexOutOfBoundsException.
    if ( this.hasNext( ) )
      mCurrentIndex++;
    else
      mCurrentIndex = 0;


    return mCurrentFile = mCurrentFiles.get( mCurrentIndex );
  }

  @Override
  public void remove()
  {
    throw new UnsupportedOperationException( "Remove unsupported" );
  }

  public void initialize(boolean onlyDirs)
  {
    if ( mCurrentFile != null )
    {
      if ( mCurrentFile.isDirectory( ) )
      {
        if ( mCurrentFile.listFiles() != null ) {
          for ( File file : mCurrentFile.listFiles( ) )
          {
            if ( file != null )
            {
              if ( ! onlyDirs )
                mCurrentFiles.add( file );
              else
              {
                if ( file.isDirectory( ) )
                  mCurrentFiles.add( file );
              }
              // Each entry is added before its subtree, e.g. base/sub/b.txt gives [sub,
              // sub/b.txt], or just [sub] with onlyDirs.
              mCurrentFile = file;
              if ( file.isDirectory() )
                this.initialize( onlyDirs );
            }
          }
        }
      }
      else
        mCurrentFiles.add( mCurrentFile );
    }
  }
}
