package com.jalretia.powerstore.hsm;

import java.io.File;

/**
 * HSMFileSystemCheck
 *
 * This interface must be implemented by each check applied to
 * inspected files.
 */
public interface HSMFileSystemCheck {
  /**
   * doCheckFile
   *
   * Performs the actual check on a file
   *
   * */
  public boolean doCheckFile(File file);

  /**
   * doCheckDirectory
   *
   * Performs the actual check on directory
   *
   * */
  public boolean doCheckDirectory(File directory, int depth);
}
