/*
 * Walks a directory tree with commons-io's DirectoryWalker, with no depth limit, and runs every
 * registered check on each directory and file it reaches. Checks must be added before doInspectDir
 * and run in the order they were added. The counters accumulate across calls.
 */
package com.jalretia.powerstore.hsm;

import com.jalretia.lib.log.ZELog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.filefilter.IOFileFilter;

/**
 * HSMFileSystemInspector
 *
 * Walk into filesystem and if a file is reached, a queue of checks is made
 * on each file
 *
 */
public class HSMFileSystemInspector extends DirectoryWalker {

  private ArrayList<HSMFileSystemCheck> mChecksToDo = new ArrayList<HSMFileSystemCheck>();
  private int mInspectedDirectory = 0;
  private int mInspectedFiles = 0;

  public HSMFileSystemInspector() {
    this(null);
  }

  /**
   * A null filter, as passed by the no-arg constructor, visits every entry, and -1 removes the
   * depth limit.
   */
  public HSMFileSystemInspector(IOFileFilter filter)
  {
    super(filter, -1);
  }

  public void addCheckToDo(HSMFileSystemCheck check) {
    mChecksToDo.add(check);
  }

  @Override
  protected boolean handleDirectory(File directory, int depth, Collection results) throws IOException {
    // The starting directory at depth 0 is always entered. Below it, only "msg" in any case or
    // all-digit names such as "4095" are entered, so "incoming" is skipped.
    if( depth > 0 ) {
      /**
       * Pattern matching on dir names, according to structure
       * mailboxGroup/mboxId/msg/itemsGroup
       */
      String dirName = directory.getName();
      if ( !dirName.toLowerCase().equals("msg") && !dirName.matches("\\d+") ) {
        ZELog.powerstore.debug("Skipping directory: " + directory.getPath());
        return false;
      }
    }

    mInspectedDirectory ++;
    // The first check returning false stops the remaining checks and keeps the walker out of this
    // directory.
    for( HSMFileSystemCheck check : mChecksToDo ) {
      if( check.doCheckDirectory(directory, depth) == false )
        return false;
    }

    return true;
  }

  @Override
  protected void handleFile(File file, int depth, Collection results) throws IOException {
    mInspectedFiles ++;
    // File results are ignored, so each check runs on every file.
    for( HSMFileSystemCheck check : mChecksToDo)
      check.doCheckFile(file);
  }

  public void doInspectDir(File directory)
  {
    ArrayList results = new ArrayList();
    try {
      // An IOException ends the walk and is only logged.
      walk(directory, results);
    } catch (IOException e) {
      ZELog.powerstore.warn(e.getMessage());
    }
  }

  public int getInspectedFileNumber()
  {
    return mInspectedFiles;
  }

  public int getInspectedDirectoryNumber()
  {
    return mInspectedDirectory;
  }
}
