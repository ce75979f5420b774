/*
 * Makes sure this server holds a copy of the previous month's report. On start it hands a task to
 * the activity manager, and that task calls doUpdateLastLocalReport. The method returns early when
 * at most one server is configured or the report file already exists. Otherwise it asks each other
 * server in turn for the report over a link stream and writes the first successful reply to the
 * local file. A warning is logged for each server that fails, and once more if none succeeds.
 */
package com.jalretia.admin.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.admin.report.AdminReportFactory;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.utils.DateUtils;
import com.jalretia.utils.FSProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.openzal.zal.Utils;

@Singleton
public class UpdateLastLocalReport implements Service
{
  private final ActivityManager   mActivityManager;
  private final ConfigAccessor    mConfigAccessor;
  private final ZEClientHelper    mClientHelper;
  private final AdminReportFactory mAdminReportFactory;
  private final FSProvider mFsProvider;

  @Inject
  public UpdateLastLocalReport(
      ActivityManager activityManager,
      ConfigAccessor configAccessor,
      ZEClientHelper clientHelper,
      AdminReportFactory adminReportFactory,
      FSProvider fsProvider
  )
  {
    mActivityManager = activityManager;
    mConfigAccessor = configAccessor;
    mClientHelper = clientHelper;
    mAdminReportFactory = adminReportFactory;
    mFsProvider = fsProvider;
  }

  @Override
  public void start() throws Service.ServiceStartException
  {
    // The fetch is handed to the activity manager instead of being done inside start itself.
    mActivityManager.addActivity( new Runnable()
    {
      @Override
      public void run()
      {
        doUpdateLastLocalReport();
      }
    });
  }

  @VisibleForTesting
  public void doUpdateLastLocalReport()
  {
    Date previousMonth = DateUtils.previousMonth(new Date());
    String[] serverList = mConfigAccessor.getServerList();
    File lastReport = mFsProvider.getFile(new AbsolutePath(mAdminReportFactory.getReportPath(previousMonth)));

    try
    {
      // With a list of length 0 or 1 there is no peer to ask, so the method returns at once.
      if( serverList.length <= 1 || (boolean)lastReport.exists().syncAndGet() )
      {
        return;
      }
    }catch (VfsError vfsError) {
      ZELog.admin.warn(Utils.exceptionToString(vfsError));
    }

    updateLocalReport(lastReport, serverList);
  }

  private JSONObject buildRequest()
  {
    JSONObject request = new JSONObject();
    request.put("module", "ZxAdmin");
    request.put("action", "getReport");
    // The month is sent as epoch milliseconds of a date in the previous month, matching the month
    // used to build the local report path.
    request.put("month", DateUtils.previousMonth(new Date()).getTime());
    request.put("zxlink", true);
    return request;
  }

  private void updateLocalReport(File reportFile, String[] serverList)
  {
    JSONObject request = buildRequest();

    for( String host : serverList )
    {
      // The current server is skipped, so the request only goes to peers.
      if( !host.equals(mConfigAccessor.getCurrentServer()) ) {
        ZELinkStream stream = null;
        try
        {
          stream = mClientHelper.openStreamTo(host);
          // The request is sent as the header and the packet is ended before the single reply
          // packet is read.
          stream.writeHeader(request);
          stream.writeEndOfPacket();
          stream.readPacket();

          JSONObject info = stream.getJSON();
          // A reply whose ok is false or missing moves on to the next server, and the finally
          // block still closes the stream.
          if (!info.optBoolean("ok", false)) {
            ZELog.admin.warn("Unable to fetch last report from server " + host);
            continue;
          }

          byte[] content = null;
          ZELinkStream.ZEProtocolDataStream data;
          // Reads every data stream and keeps only the last one's content as the report bytes.
          while ((data = stream.nextDataStream()) != null) {
            content = data.getContent();
          }

          OutputStream outputStream = reportFile.openOutputStreamWrapper();
          try
          {
            outputStream.write(content);
            outputStream.close();
          }finally {
            outputStream.close();
          }
          ZELog.admin.info("Last report updated from " + host);
          // Stops at the first server whose report is written, so later servers are not contacted.
          return;
        }catch (ZxError zxError) {
          ZELog.admin.warn("Unable to fetch last report from server " + host + ": " + zxError.getMessage());
        }catch (IOException e){
          ZELog.admin.warn("Unable to write " + reportFile.getName() + ": " + Utils.exceptionToString(e));
        }finally{
          if( stream != null ) {
            stream.close();
          }
        }
      }
    }
    // Reached only when no peer returned a report that could be written.
    ZELog.admin.warn("Unable to fetch last report.");
  }

  @Override
  public void stop()
  {
  }
}
