/*
 * Collects the server configuration backup files named "backup_*" in basePath/server/ and iterates
 * them as ZEBackupServer objects. The file list is fixed when the object is built. Each iterator
 * keeps its own position and date formatter, and it builds each server from the timestamp in the
 * file name and the JSON content of the file.
 */
package com.jalretia.backup;

import com.jalretia.lib.Error.UnableToReadBackupDirectoryError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.utils.JsonUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;

public class ZEBackupServerList implements Iterable<ZEBackupServer>
{
  private final Provisioning mProvisioning;
  private ArrayList<File> mServerFileList = new ArrayList<File>();

  public ZEBackupServerList(
    String basePath,
    Provisioning provisioning
  ) throws ZxError
  {
    mProvisioning = provisioning;

    // A missing directory throws UnableToReadBackupDirectoryError. A null result from list(), for
    // example when the path is not a directory, leaves the list empty.
    String path = basePath + "/server/";
    File serverDir = new File(path);
    if (!serverDir.exists())
    {
      throw new UnableToReadBackupDirectoryError();
    }
    String[] serverList = serverDir.list();
    if (serverList != null)
    {
      for(String entry : serverList)
      {
        if (entry.startsWith("backup_"))
        {
          mServerFileList.add(new File(path + entry));
        }
      }
    }
  }


  @Override
  public Iterator<ZEBackupServer> iterator()
  {
    return new ZEBackupServerIterator(mServerFileList, mProvisioning);
  }

  private static class ZEBackupServerIterator implements Iterator<ZEBackupServer>
  {
    private ArrayList<File> mServerFileList;
    private final Provisioning mProvisioning;
    private int currentPosition;
    /**
     * The part of the name after "backup_" is parsed as
     * day_month_two-digit-year#hour_minute_second. SimpleDateFormat keeps mutable state, so each
     * iterator holds its own instance.
     */
    final String DATE_FORMAT = "dd_MM_yy#HH_mm_ss";
    final DateFormat df = new SimpleDateFormat(DATE_FORMAT);

    public ZEBackupServerIterator(
      ArrayList<File> files,
      Provisioning provisioning
    )
    {
      mServerFileList = files;
      mProvisioning = provisioning;
      currentPosition = 0;
    }

    @Override
    public boolean hasNext()
    {
      return (currentPosition < mServerFileList.size());
    }

    @Override
    public ZEBackupServer next()
    {
      // The position advances before parsing, so a file that fails to parse is skipped on the next
      // call. The failure returns null, and loops over this iterable must check for null.
      File serverFile = mServerFileList.get(currentPosition);
      currentPosition++;
      try
      {
        Date cdate = df.parse(serverFile.getName().substring("backup_".length()));
        JSONObject object = JsonUtils.readJSONObject(serverFile);
        return new ZEBackupServer(object,cdate,serverFile,mProvisioning);
      }
      catch(Exception ex)
      {
        ZELog.backup.warn("Unable to read server config backup: " + Utils.exceptionToString(ex));
        return null;
      }
    }

    @Override
    public void remove()
    {

    }
  }
}
