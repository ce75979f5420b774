/*
 * Checks and applies a change to the admin log directory property. onPreSet runs before the new
 * value is stored. It either requires the target to be an existing, writable, empty directory that
 * is not nested with the old path, or it creates the target. When the target already existed, it
 * also renames rotated files in the old directory into a numbered sequence based on the current
 * log file's name. onPostSet then moves every file from the old directory into the new one. Any
 * failure other than InvalidValueForPropertyError is wrapped in one, with the original exception
 * kept as the cause.
 */
package com.jalretia.admin.properties;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.admin.ZxAdminActivityLogger;
import com.jalretia.lib.Error.DirectoryNotEmptyError;
import com.jalretia.lib.Error.InvalidAdminLogPathIsNotDirectoryError;
import com.jalretia.lib.Error.InvalidValueForPropertyError;
import com.jalretia.lib.Error.PathDoesNotExistsAndCannotCreateError;
import com.jalretia.lib.Error.PathsMustDifferError;
import com.jalretia.lib.Error.UnableToAccessDirectoryError;
import com.jalretia.lib.Error.UnableToCompleteOperationPathMustBeRadableError;
import com.jalretia.lib.Property;
import com.jalretia.lib.PropertySetListener;
import com.jalretia.lib.ZEArrayUtils;
import com.jalretia.lib.log.ZELog;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.io.FileUtils;
import org.openzal.zal.Utils;

@Singleton
public class AdminLogPathListener implements PropertySetListener
{
  private final ZxAdminActivityLogger mAdminActivityLogger;

  @Inject
  public AdminLogPathListener(ZxAdminActivityLogger adminActivityLogger)
  {
    mAdminActivityLogger = adminActivityLogger;
  }

  @Override
  public String onPreSet(Property property, String newValue) throws InvalidValueForPropertyError
  {
    // Appending a child and taking its parent strips a trailing separator, so "/var/adminlog/"
    // becomes the directory "/var/adminlog".
    File path = new File(newValue, "x");
    path = path.getParentFile();

    try
    {
      if (path.exists())
      {
        if (!path.isDirectory())
          throw new InvalidAdminLogPathIsNotDirectoryError(path.getAbsolutePath());

        if(!path.canWrite())
          throw new UnableToCompleteOperationPathMustBeRadableError();

        String oldPath = property.get();

        // The check is a plain string prefix test, so an old path of "/opt/a" rejects a new path
        // of "/opt/a/b", and the reverse as well.
        if(oldPath.startsWith(newValue) || newValue.startsWith(oldPath))
          throw new PathsMustDifferError();

        // File.list returns null on an I/O error, which is reported separately from a non-empty
        // directory.
        String[] contents = path.list();
        if(contents == null)
          throw new UnableToAccessDirectoryError(path.getAbsolutePath());

        if(contents.length != 0)
          throw new DirectoryNotEmptyError(path.getAbsolutePath());

        // Renaming happens only when the target directory already existed; when mkdirs creates it
        // below, the old files keep their names.
        renameOldLogFiles(oldPath);
      }
      else if (!path.mkdirs())
        throw new PathDoesNotExistsAndCannotCreateError(path.getAbsolutePath());

      return newValue;
    }
    catch (InvalidValueForPropertyError e)
    {
      // Property errors are rethrown unchanged, so specific error types reach the caller, and only
      // other exceptions are wrapped.
      throw e;
    }
    catch (Exception e)
    {
      InvalidValueForPropertyError newEx =
        new InvalidValueForPropertyError(property.info().name(), newValue);
      newEx.initCause(e);
      throw newEx;
    }
  }

  /**
   * oldPath is the previous value and property.get() is the new one. Each file is moved on its
   * own, and a failed move is logged while the loop goes on, so some files may remain behind.
   */
  @Override
  public void onPostSet(Property property, String oldPath)
  {
    File oldDir = new File(oldPath);
    String newPath = property.get();
    File newDir = new File(newPath);
    File[] fileArray = oldDir.listFiles();

    if (fileArray != null && fileArray.length > 0)
    {
      for (File file : fileArray)
      {
        try
        {
          FileUtils.moveFileToDirectory(file, newDir, false);
          ZELog.admin.info("Moved " + file.getName() + " in " + newDir.getName());
        }
        catch (IOException e)
        {
          ZELog.admin.err(Utils.exceptionToString(e));
          ZELog.admin.err("Couldn't move " + file.getName() + " in " + newDir.getName());
        }
      }
    }
  }


  /**
   * Returns the number after the last dot, or -1. For example "x.log.3" gives 3, while "x.log" and
   * "x" give -1.
   */
  private static int suffixNumber(String name)
  {
    int index = name.lastIndexOf('.');
    if (index < 0)
      return -1;
    try
    {
      return Integer.parseInt(name.substring(index + 1));
    }
    catch (NumberFormatException e)
    {
      return -1;
    }
  }

  private void renameOldLogFiles(String path)
  {
    File dir = new File(path);

    if(!dir.isDirectory())
      return;

    File[] fileArray = dir.listFiles();
    if(fileArray == null)
      return;

    final String currentLogFileName = mAdminActivityLogger.getCurrentLogFile().getName();

    // Files whose names start with the current log file's name, or end with "report", are left
    // untouched.
    fileArray = ZEArrayUtils.removeFromArray(fileArray, new ZEArrayUtils.Selector<File>(){
      @Override
      public boolean select(File file)
      {
        return !(file.getName().startsWith(currentLogFileName) ||
                  file.getName().endsWith("report") );
      }
    });

    // Sorts by numeric suffix with the highest first, and breaks ties by name in descending order.
    Arrays.sort(fileArray, new Comparator<File>(){
      @Override
      public int compare(File file, File other)
      {
        int diff = Integer.compare(suffixNumber(other.getName()), suffixNumber(file.getName()));
        return diff != 0 ? diff : other.getName().compareTo(file.getName());
      }
    });

    for (File file : fileArray)
    {
      String oldfileName = file.getName();
      String newFileName = null;

      int index = oldfileName.lastIndexOf('.');
      // A name with no dot or a trailing dot becomes "<current>.1", and "old.2" becomes
      // "<current>.3". A non-numeric suffix, as in "old.log", is logged and the file is not
      // renamed.
      if(index >= 0 && !oldfileName.endsWith("."))
      {
        String suff = oldfileName.substring(index + 1);
        try
        {
          Integer n = Integer.parseInt(suff);
          newFileName = currentLogFileName + "." + (n+1);
        }
        catch(NumberFormatException e)
        {
          ZELog.admin.err("File " + file.getAbsolutePath() + " not renamed. Bad suffix: " + suff);
        }
      }
      else
      {
        newFileName = currentLogFileName + ".1";
      }

      if(newFileName != null)
      {
        try
        {
          // FileUtils.moveFile fails if the target name already exists; that error is logged and
          // the remaining files are still processed.
          FileUtils.moveFile(file, new File(file.getParentFile(), newFileName));
          ZELog.admin.info("Renamed " + file.getName() + " in " + newFileName);
        }
        catch (IOException e)
        {
          ZELog.admin.err(Utils.exceptionToString(e));
          ZELog.admin.err("Couldn't rename " + file.getName() + " in " + newFileName);
        }
      }

    }

  }
}
