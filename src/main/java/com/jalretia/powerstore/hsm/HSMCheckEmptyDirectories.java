package com.jalretia.powerstore.hsm;

import com.jalretia.lib.log.ZELog;
import com.jalretia.op.ZEOperation;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * HSMCheckEmptyDirectories
 *
 * This check gets empty directory and tries to remove them.
 * It's a periodic clean up task.
 */
public class HSMCheckEmptyDirectories implements HSMFileSystemCheck {
  final private ZEOperation mOp;
  private Set mAlreadyChecked =  new HashSet();

  public HSMCheckEmptyDirectories(ZEOperation op) {
    this.mOp = op;
  }

  /**
   * Despite its name, it accepts non-directories, so listFiles returns only the plain files
   * directly inside.
   */
  private class DirectoryFilter implements FileFilter
  {
    @Override
    public boolean accept(File pathname) {
      return !pathname.isDirectory();
    }
  }

  @Override
  public boolean doCheckFile(File file) {
    return true;
  }

  @Override
  public boolean doCheckDirectory(File directory, int depth) {
    // A tree counts as empty only when it holds no files at all, only empty
    // subdirectories. deleteDirectory then removes it recursively.
    if ( FileUtils.sizeOfDirectory(directory) == 0 && FileUtils.listFiles(directory, null, true).isEmpty() ) {
      try {
        FileUtils.deleteDirectory(directory);
      }
      catch (IOException e)
      {
        ZELog.powerstore.warn(mOp, directory.getPath()+" is empty but it cannot be deleted.");
      }
    }
    else {
      File[] listFiles = directory.listFiles(new DirectoryFilter());
      Integer nFiles = listFiles.length;

      if( nFiles  > 0)
      {
        ZELog.powerstore.warn(mOp, directory.getPath() + " " +nFiles + ((nFiles > 1) ? " files." : " file:") + " found");
        for( File file : listFiles )
          ZELog.powerstore.warn(mOp, "\t"+file.getPath());
      }
    }

    return true;
  }
}
