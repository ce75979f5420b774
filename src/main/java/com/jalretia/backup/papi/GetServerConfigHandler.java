/*
 * Lists server backup data found under a backup directory: either standard server configuration
 * snapshots or customization archives. handle reads the dataPath, date and type parameters. When
 * dataPath is empty it uses the configured backup path instead. It then dispatches on type to
 * handleStandard or handleCustom, and any other type, including an absent one, is encoded as an
 * InvalidArgumentTypeError. Both helpers write into the same response object, either placing their
 * result under "response" and marking it ok, or encoding an error into it.
 */
package com.jalretia.backup.papi;

import com.google.inject.Inject;
import com.jalretia.backup.ZEBackupServer;
import com.jalretia.backup.ZEBackupServerList;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.lib.Error.InvalidArgumentTypeError;
import com.jalretia.lib.Error.InvalidCustomizationValueError;
import com.jalretia.lib.Error.UnableToReadBackupDirectoryError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.openzal.zal.Provisioning;

public class GetServerConfigHandler extends ZEPAPIHandler
{
  /**
   * Timestamp pattern that follows the "customizations_" prefix in archive names: two-digit day,
   * month and year, then hour, minute and second, with underscores and '#' as separators.
   */
  public static final String CUST_DATE_FORMAT = "dd_MM_yy#HH_mm_ss";

  private final BackupProperties mBackupProperties;
  private final Provisioning     mProvisioning;

  @Inject
  public GetServerConfigHandler(BackupProperties backupProperties, Provisioning provisioning)
  {
    mBackupProperties = backupProperties;
    mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
    throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    final String backupPath = context.getParameter("dataPath", "");
    // date defaults to "last". type has no default, so a request without it gets null here and
    // falls through to the error branch.
    final String dateStr = context.getParameter("date", "last");
    final String type = context.getParameter("type", null);

    String backupPathModified = backupPath;
    if (backupPath.isEmpty())
    {
      backupPathModified = mBackupProperties.getBackupPath();
    }

    // The literal is the receiver of equalsIgnoreCase, so a null type compares false instead of
    // throwing NullPointerException.
    if ("standard".equalsIgnoreCase(type))
    {
      handleStandard(resp, dateStr, backupPathModified);
    }
    else if ("customizations".equalsIgnoreCase(type))
    {
      handleCustom(resp, dateStr, backupPathModified);
    }
    else
    {
      return encodeError(resp, new InvalidArgumentTypeError("type", type));
    }

    return resp;
  }

  /**
   * A fresh formatter is built on each call because SimpleDateFormat holds mutable parse state and
   * is not thread-safe, so the filter, the comparator and the output loop never share one
   * instance.
   */
  private SimpleDateFormat custDateFormat()
  {
    return new SimpleDateFormat(CUST_DATE_FORMAT);
  }

  private void handleCustom(ZEPAPIResponse resp, String dateStr, String backupPathModified)
  {
    // Ensures a trailing slash so that appending "server/" produces a child path rather than a
    // sibling name.
    if (!backupPathModified.endsWith("/"))
      backupPathModified += "/";

    // Customization archives are looked up only in the server/ subdirectory. A missing path, or
    // one that is a plain file, ends in the else branch with UnableToReadBackupDirectoryError.
    File bFile = new File(backupPathModified + "server/");
    if (bFile.exists() && bFile.isDirectory())
    {
      if (!bFile.canRead())
      {
        encodeError(resp, new UnableToReadBackupDirectoryError());
        return;
      }

      final String[] files = bFile.list(new FilenameFilter()
      {
        @Override
        public boolean accept(File file, String s)
        {
          // A name is kept only if it has the prefix and the .tar.gz suffix and the text after the
          // prefix begins with a parsable timestamp. parse(String) consumes only a leading match,
          // so the trailing ".tar.gz" does not make it fail.
          if (!s.startsWith("customizations_") || !s.endsWith(".tar.gz"))
            return false;

          SimpleDateFormat formatter = custDateFormat();

          try
          {
            // 15 is the length of "customizations_", the same offset the comparator computes
            // explicitly.
            formatter
              .parse(s.substring(15));
          }
          catch (ParseException e)
          {
            return false;
          }

          return true;
        }
      });

      // Finding no archives is reported as success with a message, not as an error. This check
      // runs before date is validated, so an invalid date with no archives still gets this reply.
      if (files.length == 0)
      {
        resp.json()
          .put("response",
               new JSONObject()
                 .put(
                   "message",
                   "No customizations found in subdirectory '/server/' of the specified path"
                 ));

        resp.setOk();
        return;
      }

      // Sorts archives oldest first by the embedded timestamp, which leaves the newest at the last
      // index. Every name here already passed the filter, so the ParseException branch returning 0
      // is only a fallback.
      Arrays.sort(files, new Comparator<String>()
      {
        @Override
        public int compare(String a, String b)
        {
          try
          {
            Date dateA = custDateFormat().parse(a.substring("customizations_".length()));
            Date dateB = custDateFormat().parse(b.substring("customizations_".length()));
            return dateA.compareTo(dateB);
          }
          catch (ParseException e)
          {
            return 0;
          }
        }
      });

      final JSONArray array = new JSONArray();
      int size = files.length;
      int start;

      // For example, with 3 archives, "all" gives start 0 and three entries, while "last" gives
      // start 2 and only the newest. Any other value, including the epoch milliseconds that the
      // standard type accepts, is rejected.
      if (dateStr.equalsIgnoreCase("all"))
      {
        start = 0;
      }
      else if (dateStr.equalsIgnoreCase("last"))
      {
        start = size - 1;
      }
      else
      {
        encodeError(resp, new InvalidCustomizationValueError());
        return;
      }

      // Output format for "modify date", which includes the time zone name.
      SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss z");

      for (int i = start; i < size; ++i)
      {
        final File tarFile = new File(backupPathModified + "server/" + files[i]);

        JSONObject o = new JSONObject();
        o.put("filename", tarFile.getName());
        // getParent returns the directory without a trailing slash, so one is appended.
        o.put("path", tarFile.getParent() + "/");
        try
        {
          // The reported date comes from the file name, reformatted. If it cannot be parsed, the
          // file's last-modified time is used instead.
          o.put("modify date", df.format(custDateFormat().parse(files[i].substring(15))));
        }
        catch (ParseException e)
        {
          o.put("modify date", df.format(new Date(tarFile.lastModified())));
        }

        array.put(o);
      }

      resp.json()
        .put("response", new JSONObject().put("archives", array));

      resp.setOk();
    }
    else
    {
      encodeError(resp, new UnableToReadBackupDirectoryError());
    }
  }

  private void handleStandard(ZEPAPIResponse resp, String dateStr, String backupPath)
    throws ZxError
  {
    // A null date is passed to ZEBackupServer.getBackup for "last". "all" leaves it unused and
    // enumerates ZEBackupServerList instead.
    Date date = null;
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    ArrayList<ZEBackupServer> backupServerList = new ArrayList<ZEBackupServer>();

    if (!dateStr.equalsIgnoreCase("all"))
    {
      if (dateStr.equalsIgnoreCase("last"))
      {
        date = null;
      }
      else
      {
        // Any other value is read as epoch milliseconds. Non-numeric text makes Long.valueOf throw
        // NumberFormatException, which is not caught here.
        date = new Date(Long.valueOf(dateStr));
      }

      backupServerList = new ArrayList<ZEBackupServer>();
      ZEBackupServer start = ZEBackupServer.getBackup(backupPath, date, mProvisioning);

      // A null result adds nothing, so the reply is still ok but with an empty configs array.
      if (start != null)
        backupServerList.add(start);
    }
    else
    {
      ZEBackupServerList configs = new ZEBackupServerList(backupPath, mProvisioning);
      for (ZEBackupServer config : configs)
      {
        backupServerList.add(config);
      }
    }

    JSONArray list = new JSONArray();

    // The two modes answer differently. A single snapshot returns its date as epoch milliseconds
    // plus its full JSON content, while "all" returns only a formatted date and the file path.
    if (!dateStr.equalsIgnoreCase("all"))
    {
      for (ZEBackupServer config : backupServerList)
      {
        JSONObject obj = new JSONObject();
        obj.put("date", Long.valueOf(config.getDate().getTime()));
        obj.put("content", config.getJSON());
        list.put(obj);
      }
    }
    else
    {
      // Ascending by date. It compares the longs explicitly instead of subtracting them, so the
      // difference never has to be squeezed into an int.
      Collections.sort(backupServerList, new Comparator<ZEBackupServer>()
      {
        @Override
        public int compare(ZEBackupServer o1, ZEBackupServer o2)
        {
          long time1 = o1.getDate().getTime();
          long time2 = o2.getDate().getTime();

          if (time1 > time2)
            return 1;
          if (time2 > time1)
            return -1;

          return 0;
        }
      });

      for (ZEBackupServer config : backupServerList)
      {
        JSONObject obj = new JSONObject();
        // DateFormat.format(Object) accepts a Number and treats it as milliseconds since the
        // epoch.
        obj.put("config date", df.format(Long.valueOf(config.getDate().getTime())));
        obj.put("file path", config.getFile().getPath());
        list.put(obj);
      }
    }

    resp.json()
      .put("response",
           new JSONObject()
             .put("configs", list));

    resp.setOk();
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }
}
